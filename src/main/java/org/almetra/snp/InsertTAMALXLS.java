/*
 * Loads the chr22 worksheet of a TAMAL workbook into a TAMAL table. main builds one Vector of
 * ExcelUtil column entries and creates the table from it with ExcelUtil.createTable. It then
 * passes that same Vector, with each sheet row, to ExcelUtil.addRow, following the same steps as
 * each table in InsertSNP.
 */
package org.almetra.snp;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Vector;

import jxl.Sheet;
import jxl.Workbook;

import org.almetra.config.Config;

/**
 * Insert the TAMAL document Excel Workbook into a database.
 */
public class InsertTAMALXLS
{
	/**
	 * Creates the TAMAL table and fills it from the chr22 worksheet.
	 *
	 *@param  args           path of the TAMAL workbook
	 *@exception  Exception  on database or workbook errors
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void main( String[] args ) throws Exception {
		Connection dbConn = null;
		if( args.length < 1 ) {
			System.out.println("Usage: insertTAMALXLS TAMAL_chr22.xls");
			System.out.println("insertTAMALXLS ../data/TAMAL_chr22.xls");
			System.exit(-1);
		}
		Class.forName("com.mysql.jdbc.Driver").newInstance();
		dbConn = DriverManager.getConnection( Config.SEARCHDB_STR );
		String tamalReport = args[0];

		Workbook wbk = Workbook.getWorkbook( new File(tamalReport) );

		// All flag columns here are INT of size 1, and htsnp_gab and htsnp_tag sit right after
		// chromEnd. InsertTAMAL builds a table of the same name with those two last, extra var_
		// columns and TINYINT types, so the two loaders do not produce the same layout.
		Vector cat = new Vector();
                cat.add( new ExcelUtil("cbin", "INT", 5, null) );
                cat.add( new ExcelUtil("chrom", "VARCHAR", 5, null) );
                cat.add( new ExcelUtil("snpid", "VARCHAR", 20, null) );
                cat.add( new ExcelUtil("chromEnd", "INT", 50, null) );

                cat.add( new ExcelUtil("htsnp_gab", "INT", 1, null) );
                cat.add( new ExcelUtil("htsnp_tag", "INT", 1, null) );
                cat.add( new ExcelUtil("htSNPgab_CEU", "INT", 1, null) );
                cat.add( new ExcelUtil("htSNPgab_HCB", "INT", 1, null) );
                cat.add( new ExcelUtil("htSNPgab_JPT", "INT", 1, null) );
                cat.add( new ExcelUtil("htSNPgab_YRI", "INT", 1, null) );
                cat.add( new ExcelUtil("htSNPtag_CEU", "INT", 1, null) );
                cat.add( new ExcelUtil("htSNPtag_HCB", "INT", 1, null) );
                cat.add( new ExcelUtil("htSNPtag_JPT", "INT", 1, null) );
                cat.add( new ExcelUtil("htSNPtag_YRI", "INT", 1, null) );
                cat.add( new ExcelUtil("nonsynon", "INT", 1, null) );
                cat.add( new ExcelUtil("splice", "INT", 1, null) );
                cat.add( new ExcelUtil("synon", "INT", 1, null) );
                cat.add( new ExcelUtil("intron", "INT", 1, null) );
                cat.add( new ExcelUtil("promoter", "INT", 1, null) );
                cat.add( new ExcelUtil("p99", "INT", 1, null) );
                cat.add( new ExcelUtil("regpot", "INT", 1, null) );
                cat.add( new ExcelUtil("tfbs", "INT", 1, null) );

		ExcelUtil.createTable( cat, true, dbConn, "TAMAL" );
		// Only the sheet named chr22 is read, whatever other sheets the workbook holds; starting
		// the loop at row 1 skips the sheet's first row, so a sheet of 3 rows yields 2 records.
		Sheet sheet = wbk.getSheet( "chr22" );
		int numRows = sheet.getRows();
		for (int i=1; i<numRows; i++) {
			ExcelUtil.addRow( cat, sheet, i, dbConn, "TAMAL" );
		}
		System.out.println("Done with InsertTAMALXLS");
	}
}
