/*
 * Copies spreadsheet data into a SQL table, with each ExcelUtil instance describing one column by
 * name, SQL type, length and current value. A caller builds a Vector of these column descriptors
 * in sheet column order, passes it to createTable once to issue the CREATE TABLE, and then calls
 * addRow for each sheet row. addRow reuses the same descriptors for every row, overwriting each
 * value field before binding all values into an INSERT. The clean helpers turn raw cell text into
 * a form suited to each column type.
 */
package org.almetra.snp;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Vector;

import jxl.Cell;
import jxl.Sheet;

import org.apache.oro.text.perl.Perl5Util;

/**
* Excel utils
*/
public class ExcelUtil
{
	/**
	 * Column name, pasted as-is into both the CREATE TABLE and INSERT statements.
	 */
	private String name;
	/**
	 * SQL type text; "TEXT" is written without a length, and addRow picks its cleaning step from
	 * this value's prefix or suffix.
	 */
	private String type;
	private int length;
	/**
	 * Cell text for the row addRow is currently handling; it is replaced on every call.
	 */
	private String value;

	public ExcelUtil(String name, String type, int length, String value)
	{
		this.name = name;
		this.type = type;
		this.length = length;
		this.value = value;
	}

	/**
	 * Replaces each single quote with a backslash and a quote, so O'Brien becomes O\'Brien.
	 */
	public static String cleanVARCHAR(Cell cell)
	{
		Perl5Util util = new Perl5Util();
		String str = cell.getContents();
		// basic clean up
		str = util.substitute("s/[']/\\\\'/g", str);
		return str;
	}

	/**
	 * Removes thousands separators, so "1,234" becomes "1234"; an empty cell becomes "-1".
	 */
	public static String cleanINT(Cell cell)
	{
		Perl5Util util = new Perl5Util();
		String str = cell.getContents();
		// basic clean up
		str = util.substitute("s/[,]//g", str);
		return (str.length() == 0) ? "-1" : str;
	}

	/**
	 * Works the same way as cleanINT, so "3,141.5" becomes "3141.5"; an empty cell also yields
	 * "-1".
	 */
	public static String cleanFLOAT(Cell cell)
	{
		Perl5Util util = new Perl5Util();
		String str = cell.getContents();
		// basic clean up
		str = util.substitute("s/[,]//g", str);
		return (str.length() == 0) ? "-1" : str;
	}

	/**
	 * Builds "create table T(a VARCHAR(20),b TEXT)" from the descriptors; with usePKey it adds a
	 * leading auto-increment id column and a trailing primary key clause. An empty vector throws
	 * at elementAt(0).
	 */
	public static void createTable(Vector columns, boolean usePKey, Connection dbConn, String table) throws Exception 
	{
		System.out.println("Creating table " + table);

		// construct sql string
		String sql = "create table " + table + "(";
		if(usePKey) sql += "id int auto_increment,";
		int i = 0;
		int size = columns.size();
		// Every column except the last gets a trailing comma; the last is appended after the loop
		// so the list has no dangling comma.
		while(i < (size - 1))
		{
			ExcelUtil eutil = (ExcelUtil) columns.elementAt(i);
			if(eutil.type.equals("TEXT"))
				sql += eutil.name + " " + eutil.type + ",";
			else
				sql += eutil.name + " " + eutil.type + "(" + eutil.length + "),";
			i++;
		}
		ExcelUtil eutil = (ExcelUtil) columns.elementAt(i);		
		if(eutil.type.equals("TEXT"))
			sql += eutil.name + " " + eutil.type;
		else
			sql += eutil.name + " " + eutil.type + "(" + eutil.length + ")";

		if(usePKey) sql += ", primary key(id)";
		sql += ")";

		System.out.println("sql is " + sql);

		// execute sql
		Statement stmt = dbConn.createStatement();
		try {
			stmt.execute(sql);
		} finally {
			// Closes the statement even when execute throws.
			stmt.close();
		}
	}

	/**
	 * Reads cell (i, rowIdx) for descriptor i, so vector position must match the sheet column.
	 */
	public static void addRow(Vector columns, Sheet sheet, int rowIdx, Connection dbConn, String table) throws Exception
	{
		System.out.println("Adding row " + rowIdx + " of " + table);
		// clean up the values
		int i = 0;
		int size = columns.size();
		Cell cell = null;
		while(i < size)
		{
			cell = sheet.getCell(i, rowIdx);
			ExcelUtil eutil = (ExcelUtil) columns.elementAt(i);
			// CHAR and TEXT types keep the raw cell text; types starting with INT go through
			// cleanINT; all other types go through cleanFLOAT.
			if(eutil.type.endsWith("CHAR") || eutil.type.startsWith("TEXT"))
				eutil.value = cell.getContents();
			else if(eutil.type.startsWith("INT"))
				eutil.value = cleanINT(cell);
			else
				eutil.value = cleanFLOAT(cell);
			// The element is the same object that was just modified, so the vector already holds
			// the new value.
			columns.setElementAt(eutil, i);
			i++;
		}

		// construct sql string
		String sql = "insert into " + table + "(";

		i = 0;
		size = columns.size();
		ExcelUtil eutil;
		while(i < (size - 1))
		{
			eutil = (ExcelUtil) columns.elementAt(i);
			sql += eutil.name + ",";
			i++;
		}
		eutil = (ExcelUtil) columns.elementAt(i);                                          
		sql += eutil.name;
		sql += ") values (";

		i = 0;
		size = columns.size();
		while(i < (size - 1))
		{
			sql += "?,";
			i++;
		}
		sql += "?";
		sql += ")";

		// execute sql
		PreparedStatement stmt = dbConn.prepareStatement(sql);
		i = 0;
		while(i < size)
		{
			eutil = (ExcelUtil) columns.elementAt(i);
			// Every value is bound as a string, including numbers and the "-1" placeholder; JDBC
			// parameters are 1-based.
			stmt.setString(i + 1, eutil.value);
			i++;
		}
		stmt.executeUpdate();
		stmt.close();
	}
}
