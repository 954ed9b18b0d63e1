/*
 * Moves tabular data between spreadsheets and a database. Each instance describes one column: its
 * name, SQL type, length, current row value and clean-up flags. A Vector of these, in spreadsheet
 * column order, drives createTable, which issues the CREATE TABLE statement. It also drives
 * addRow, which reads one sheet row into the descriptors' value fields and inserts it through a
 * parameterized statement. Because addRow overwrites value on the shared descriptors, callers
 * reuse one Vector row after row. createWorkSheet goes the other way, copying a result set into a
 * new sheet and typing its cells from a schema result set.
 */
package org.almetra.uncjournals;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;

import jxl.Cell;
import jxl.Sheet;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.apache.oro.text.perl.Perl5Util;

public class ExcelUtil {
	private String name;
	private String type;
	private int length;
	private String value;
	private boolean upperCase;
	private boolean removeSuffix;
	/**
	 * Character addRow searches for when removeSuffix is set; it is held as an int so it passes
	 * straight to String.indexOf(int).
	 */
	private int suffixChar;

	public ExcelUtil(String name, String type, int length, String value) {
		this.name = name;
		this.type = type;
		this.length = length;
		this.value = value;
	}

	public ExcelUtil(String name, String type, int length, String value, boolean upperCase) {
		this.name = name;
		this.type = type;
		this.length = length;
		this.value = value;
		this.upperCase = upperCase;
	}

	public ExcelUtil(String name, String type, int length, String value, boolean upperCase, boolean removeSuffix, int suffixChar) {
		this.name = name;
		this.type = type;
		this.length = length;
		this.value = value;
		this.upperCase = upperCase;
		this.removeSuffix = removeSuffix;
		this.suffixChar = suffixChar;
	}

	public static String cleanVARCHAR(Cell cell) {
		Perl5Util util = new Perl5Util();
		String str = cell.getContents();
		str = util.substitute("s/[']/\\\\'/g", str);

		return str;
	}

	/**
	 * Strips commas and maps an empty cell to "-1": "1,234" becomes "1234" and "" becomes "-1".
	 */
	public static String cleanINT(Cell cell) {
		Perl5Util util = new Perl5Util();
		String str = cell.getContents();
		str = util.substitute("s/[,]//g", str);
		if (str.length() == 0) str = "-1";

		return str;
	}

	/**
	 * Same rules as cleanINT, so "1,234.5" becomes "1234.5" and an empty cell becomes "-1".
	 */
	public static String cleanFLOAT(Cell cell) {
		Perl5Util util = new Perl5Util();
		String str = cell.getContents();
		str = util.substitute("s/[,]//g", str);
		if (str.length() == 0) str = "-1";
	
		return str;
	}

	/**
	 * Two columns (a VARCHAR 100, b TEXT) with usePKey give "create table t(id int
	 * auto_increment,a VARCHAR(100),b TEXT, primary key(id))". The last column is handled after
	 * the loop so no trailing comma is emitted, which means columns must hold at least one entry.
	 */
	public static void createTable(Vector columns, boolean usePKey, Connection dbConn, String table) throws Exception {
		System.out.println("Creating table " + table);

		// create a table
		String sql = "create table " + table + "(";
		if (usePKey) sql += "id int auto_increment,";
		int i = 0, size = columns.size();
		for (; i < size - 1; i++) {
			ExcelUtil eutil = (ExcelUtil) columns.elementAt(i);
			// TEXT columns get no length suffix, so the length a caller passes for them never
			// reaches the SQL.
			if (eutil.type.equals("TEXT")) {
				sql += eutil.name + " " + eutil.type + ",";
			} else {
				sql += eutil.name + " " + eutil.type + "(" + eutil.length + "),";
			}
		}
		ExcelUtil eutil = (ExcelUtil) columns.elementAt(i);
		if (eutil.type.equals("TEXT")) {
			sql += eutil.name + " " + eutil.type;
		} else {
			sql += eutil.name + " " + eutil.type + "(" + eutil.length + ")";
		}
		if (usePKey) sql += ", primary key(id)";
		sql += ")";
		System.out.println("sql is " + sql);

		Statement stmt = dbConn.createStatement();
		try {
			stmt.execute(sql);
		} finally {
			stmt.close();
		}
	}

	/**
	 * Descriptor i reads sheet column i of row rowIdx, so the Vector order must match the
	 * spreadsheet's column order, and the same order names the table columns.
	 */
	public static void addRow(Vector columns, Sheet sheet, int rowIdx, Connection dbConn, String table) throws Exception {
		System.out.println("Adding row " + rowIdx + " of " + table);

		// read the data from the spreadsheet
		int i = 0, size = columns.size();
		for (; i < size; i++) {
			Cell cell = sheet.getCell(i, rowIdx);
			ExcelUtil eutil = (ExcelUtil) columns.elementAt(i);
			// CHAR-suffixed and TEXT types keep the raw contents, INT-prefixed types go through
			// cleanINT, and every other type falls through to cleanFLOAT.
			if (eutil.type.endsWith("CHAR") ||
				eutil.type.startsWith("TEXT")) {
				eutil.value = cell.getContents();
			} else if (eutil.type.startsWith("INT")) {
				eutil.value = cleanINT(cell);
			} else {
				eutil.value = cleanFLOAT(cell);
			}

			// Upper-casing runs before the suffix cut, and the kept part is trimmed: with '/' as
			// suffixChar, "Acta x / y" becomes "ACTA X".
			if (eutil.upperCase) eutil.value = eutil.value.toUpperCase();
			if (eutil.removeSuffix) {
				int idx = eutil.value.indexOf(eutil.suffixChar);
				if (idx != -1) eutil.value = eutil.value.substring(0, idx).trim();
			}
			columns.setElementAt(eutil, i);
		}

		// insert a row of data into the table
		String sql = "insert into " + table + "(";
		for (i = 0, size = columns.size(); i < size - 1; i++) {
			ExcelUtil eutil = (ExcelUtil) columns.elementAt(i);
			sql += eutil.name + ",";
		}
		ExcelUtil eutil = (ExcelUtil) columns.elementAt(i);
		sql += eutil.name;
		sql += ") values (";
		for (i = 0, size = columns.size(); i < size - 1; i++) {
			sql += "?,";
		}
		sql += "?";
		sql += ")";
		System.out.println(sql);

		PreparedStatement stmt = dbConn.prepareStatement(sql);
		for (i = 0, size = columns.size(); i < size; i++) {
			eutil = (ExcelUtil) columns.elementAt(i);
			// Every value is bound as a string; JDBC placeholders are 1-based, hence i + 1.
			stmt.setString(i + 1, eutil.value);
		}
		stmt.executeUpdate();
		stmt.close();
	}

	/**
	 * schema must supply one row per column with Field and Type entries. The new sheet goes in at
	 * index 0, with field names in row 0 and data from row 1.
	 */
	void createWorkSheet(WritableWorkbook wbk, String name, ResultSet schema, ResultSet rs) throws Exception {
		WritableSheet sheet = wbk.createSheet(name, 0);

		// add column schema
		int i = 0, numCol = 0;
		schema.beforeFirst();
		Vector colType = new Vector();
		while (schema.next()) {
			sheet.addCell(new Label(i, 0, schema.getString("Field")));
			colType.add(schema.getString("Type"));
			i++;
			numCol++;
		}
		numCol = i;

		// add data
		int j = 1;
		rs.beforeFirst();
		while (rs.next()) {
			for (i = 0; i < numCol; i++) {
				// Types starting with int, float or double become numeric cells parsed from the
				// column's string; anything else is written as a text label.
				if (((String) colType.elementAt(i)).startsWith("int")) {
					sheet.addCell(new jxl.write.Number(i, j, Integer.parseInt(rs.getString(i+1))));
				} else if (((String) colType.elementAt(i)).startsWith("float")) {
					sheet.addCell(new jxl.write.Number(i, j, Float.parseFloat(rs.getString(i+1))));
				} else if (((String) colType.elementAt(i)).startsWith("double")) {
					sheet.addCell(new jxl.write.Number(i, j, Double.parseDouble(rs.getString(i+1))));
				} else {
					sheet.addCell(new Label(i, j, rs.getString(i+1)));
				}
			}
			j++;
		}
	}

}
