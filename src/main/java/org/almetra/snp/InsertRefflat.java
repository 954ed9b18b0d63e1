/*
 * Loads the REFFLAT_ISOFORM sheet of one workbook into the REFFLAT_ISOFORM table, one INSERT per
 * data row after the header row. Numeric columns pass through cleanInt, which maps an empty cell
 * to -1. Text columns are stored as read. Progress is printed after each row.
 */
package org.almetra.snp;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;

import org.apache.oro.text.perl.Perl5Util;
import org.almetra.config.Config;

/**
* Insert the refflat_isoform table into the database
*/
public class InsertRefflat
{
	/**
	 * Replaces each single quote with a backslash and a quote, so A'B becomes A\'B.
	 */
	public static String cleanString(String str)
	{
		Perl5Util util = new Perl5Util();

		// basic clean up
		str = util.substitute("s/[']/\\\\'/g", str);

		return str;
	}
	
	/**
	 * Returns -1 for an empty string and the parsed value otherwise, so "" gives -1 and "42" gives
	 * 42. Commas are not removed, so "1,000" throws NumberFormatException.
	 */
	public static int cleanInt(String str)
	{
		int ret = -1;
		Perl5Util util = new Perl5Util();

		// basic clean up
		str = util.substitute("s/[']/\\\\'/g", str);

		if(str.length() == 0)
		{
			ret = -1;
			return ret;
		}
		
		ret = Integer.parseInt(str);
		return ret;
	}

	public static void main(String[] args) throws Exception
	{
		// variables	
		Connection dbConn = null;		
	
		// check input parameters
		if(args.length < 1)
		{
			System.out.println("Usage: insertRefflat refflat");
			System.out.println("e.g., insertRefflat ../data/refflat_isoform.xls");
			System.exit(-1);
		}
	
		// connect to database
		Class.forName("com.mysql.jdbc.Driver").newInstance();
		dbConn = DriverManager.getConnection(Config.SEARCHDB_STR);
		// Thirteen parameters, matching sheet columns 0 to 12 in order.
		PreparedStatement stmt = dbConn.prepareStatement("insert into REFFLAT_ISOFORM (cbin, rfname, chr, strand, chrom, isoforms, txsmin, txsmax, txslen, maxisolen, maxisolen_pctile, multimap, rfproduct) values (?,?,?,?,?,?,?,?,?,?,?,?,?)");
	
		// read it
		String refflat = args[0];
		
		Workbook wbk = Workbook.getWorkbook(new File(refflat));	
		Sheet sheet = wbk.getSheet("REFFLAT_ISOFORM");
		int rowIdx = 0;
		int numRows = sheet.getRows();
		// Row 0 is the header, so data starts at row 1.
		for(rowIdx = 1; rowIdx < numRows; rowIdx++)
		{
			Cell cell = sheet.getCell(0,rowIdx);
			// Columns 0, 2, 5 and 6 to 11 are numeric, so an empty cell is stored as -1.
			int cbin = cleanInt(cell.getContents());
			cell = sheet.getCell(1,rowIdx);
			String rfname = cell.getContents();
			cell = sheet.getCell(2,rowIdx);
			int chr = cleanInt(cell.getContents());
			cell = sheet.getCell(3,rowIdx);
			String strand = cell.getContents();
			cell = sheet.getCell(4,rowIdx);
			String chrom = cell.getContents();
			cell = sheet.getCell(5,rowIdx);
			int isoforms = cleanInt(cell.getContents());
			cell = sheet.getCell(6,rowIdx);
			int txsmin = cleanInt(cell.getContents());
			cell = sheet.getCell(7,rowIdx);
			int txsmax = cleanInt(cell.getContents());
			cell = sheet.getCell(8,rowIdx);
			int txslen = cleanInt(cell.getContents());
			cell = sheet.getCell(9,rowIdx);
			int maxisolen = cleanInt(cell.getContents());
			cell = sheet.getCell(10,rowIdx);
			int maxisolen_pctile = cleanInt(cell.getContents());
			cell = sheet.getCell(11,rowIdx);
			int multimap = cleanInt(cell.getContents());
			cell = sheet.getCell(12,rowIdx);
			String rfproduct = cell.getContents();

			stmt.setInt(1, cbin);
			stmt.setString(2, rfname);
			stmt.setInt(3, chr);
			stmt.setString(4, strand);
			stmt.setString(5, chrom);
			stmt.setInt(6, isoforms);
			stmt.setInt(7, txsmin);
			stmt.setInt(8, txsmax);
			stmt.setInt(9, txslen);
			stmt.setInt(10, maxisolen);
			stmt.setInt(11, maxisolen_pctile);
			stmt.setInt(12, multimap);
			stmt.setString(13, rfproduct);
			stmt.executeUpdate();

			// Printed only after executeUpdate returns, so the last row number shown is the last
			// row stored.
			System.out.println("Row " + rowIdx + " with cbin: " + cbin + " inserted");
		}

		wbk.close();
		dbConn.close();
		System.out.println("Done with InsertRefflat");
	}
}
