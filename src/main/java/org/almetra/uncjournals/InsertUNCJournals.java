/*
 * Loads three journal spreadsheets, named by the command-line arguments, into three new database
 * tables. Each block declares column descriptors in spreadsheet column order and has
 * ExcelUtil.createTable create the table with an auto-increment id key. It then passes every row
 * after the header row of one named sheet to ExcelUtil.addRow. The blocks share only the database
 * connection and run in argument order: faculty-published, library-subscribed, then
 * UNC-subscribed.
 */
package org.almetra.uncjournals;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Vector;

import jxl.Sheet;
import jxl.Workbook;

import org.almetra.config.Config;

public class InsertUNCJournals {
	public static void main(String[] args)
		throws Exception {
		Connection dbConn = null;
		// All three paths are required; with fewer, the program prints usage and exits with -1
		// before the driver is loaded.
		if (args.length < 3) {
			System.out.println("Usage: insertUNCJournals faculty-published library-subscriptions unc-subscriptions");
			System.out.println("insertUNCJournals ../data/master-list-faculty-published.xls ../data/EBSCO-titles.xls ../data/harrs-stripped.xls");
			System.exit(-1);
		}

		// load JDBC driver
		Class.forName("com.mysql.jdbc.Driver").newInstance();

		// connect to database
		dbConn = DriverManager.getConnection(Config.UNCJOURNALSDB_STR);

		String facultyPublished = args[0];
		String librarySubscribed = args[1];
		String uncSubscribed = args[2];

		// table facultyPublished
		{
			// Each block opens, loads and closes its own workbook before the next file is read.
			Workbook wbk = Workbook.getWorkbook(new File(facultyPublished));
			// read the workbook
			Vector columns = new Vector();
			// Title columns are upper-cased on load in all three tables, so the equality joins and
			// contains checks in QueryUNCJournals compare titles in the same case.
			columns.add(new ExcelUtil("sourceTitle", "VARCHAR", 100, null, true));
			// An empty groupCount cell is stored as -1, because cleanINT turns blanks into that
			// value.
			columns.add(new ExcelUtil("groupCount", "INT", 50, null));
			columns.add(new ExcelUtil("year", "VARCHAR", 50, null));
			columns.add(new ExcelUtil("publisher", "VARCHAR", 100, null));

			// create a table
			ExcelUtil.createTable(columns, true, dbConn, "facultyPublished");

			// read data from the spreadsheet
			Sheet sheet = wbk.getSheet("Sheet1");

			// read data from each row
			int i = 0, numRows = sheet.getRows();
			// Row 0 holds the headers, so data starts at row 1; getRows counts the header row too.
			for (i = 1; i < numRows; i++) {
				ExcelUtil.addRow(columns, sheet, i, dbConn, "facultyPublished");
			}
			wbk.close();
		}

		// table librarySubscribed
		{
			Workbook wbk = Workbook.getWorkbook(new File(librarySubscribed));
			// read the workbook
			Vector columns = new Vector();
			// The print title is upper-cased and then cut at its first '/', so "Foo / Bar" is
			// stored as "FOO".
			columns.add(new ExcelUtil("printTitleName", "VARCHAR", 100, null, true, true, '/'));
			columns.add(new ExcelUtil("printISSN", "VARCHAR", 50, null));
			columns.add(new ExcelUtil("hegis", "VARCHAR", 50, null));
			columns.add(new ExcelUtil("copyrightCleaningCenter", "VARCHAR", 50, null));
			columns.add(new ExcelUtil("publisherName", "VARCHAR", 100, null));
			columns.add(new ExcelUtil("peerReview", "VARCHAR", 100, null));
			columns.add(new ExcelUtil("subjectHeading", "VARCHAR", 100, null));
			// The -1 lengths on these TEXT columns are ignored, since createTable omits the length
			// for TEXT.
			columns.add(new ExcelUtil("titleComment1", "TEXT", -1, null));
			columns.add(new ExcelUtil("titleComment2", "TEXT", -1, null));
			columns.add(new ExcelUtil("titleComment3", "TEXT", -1, null));

			// create a table
			ExcelUtil.createTable(columns, true, dbConn, "librarySubscribed");

			// read data from the spreadsheet
			Sheet sheet = wbk.getSheet("Original");

			// read data from each row
			int i = 0, numRows = sheet.getRows();
			for (i = 1; i < numRows; i++) {
				ExcelUtil.addRow(columns, sheet, i, dbConn, "librarySubscribed");
			}
			wbk.close();
		}

		// table uncSubscribed
		{
			// This table has 24 descriptors, each filled from the sheet column at the same
			// position, so adding or reordering one shifts every later column.
			Workbook wbk = Workbook.getWorkbook(new File(uncSubscribed));
			// read the workbook
			Vector columns = new Vector();
			columns.add(new ExcelUtil("publisher", "VARCHAR", 100, null));
			columns.add(new ExcelUtil("title", "VARCHAR", 100, null, true));
			columns.add(new ExcelUtil("electISSN", "VARCHAR", 100, null));
			columns.add(new ExcelUtil("printISSN", "VARCHAR", 100, null));
			columns.add(new ExcelUtil("publicationType", "VARCHAR", 50, null));
			columns.add(new ExcelUtil("medium", "VARCHAR", 50, null));
			columns.add(new ExcelUtil("titleSpecification", "VARCHAR", 100, null));
			columns.add(new ExcelUtil("comment", "TEXT", -1, null));
			columns.add(new ExcelUtil("frequency", "VARCHAR", 50, null));
			// customerNumber is the only INT column here, so an empty cell becomes -1; every other
			// column keeps its text as read.
			columns.add(new ExcelUtil("customerNumber", "INT", 50, null));
			columns.add(new ExcelUtil("customerCode", "VARCHAR", 50, null));
			columns.add(new ExcelUtil("libraryOrderNumber", "VARCHAR", 50, null));
			columns.add(new ExcelUtil("fund", "VARCHAR", 50, null));
			columns.add(new ExcelUtil("sna", "VARCHAR", 50, null));
			columns.add(new ExcelUtil("snp", "VARCHAR", 50, null));
			columns.add(new ExcelUtil("fromDate", "VARCHAR", 50, null));
			columns.add(new ExcelUtil("priceType", "VARCHAR", 50, null));
			columns.add(new ExcelUtil("noServiceCharge", "VARCHAR", 1, null));
			columns.add(new ExcelUtil("price", "VARCHAR", 50, null));
			columns.add(new ExcelUtil("journalURL", "VARCHAR", 100, null));
			columns.add(new ExcelUtil("publisherURL", "VARCHAR", 100, null));
			columns.add(new ExcelUtil("ingentaURL", "VARCHAR", 100, null));
			columns.add(new ExcelUtil("metaPressURL", "VARCHAR", 100, null));
			columns.add(new ExcelUtil("extenzaURL", "VARCHAR", 100, null));

			// create a table
			ExcelUtil.createTable(columns, true, dbConn, "uncSubscribed");

			// read data from the spreadsheet
			Sheet sheet = wbk.getSheet("XII-SER Loop June 2005");

			// read data from each row
			int i = 0, numRows = sheet.getRows();
			// Data rows are read from the sheet looked up by its exact name above, again skipping
			// the header row.
			for (i = 1; i < numRows; i++) {
				ExcelUtil.addRow(columns, sheet, i, dbConn, "uncSubscribed");
			}
			wbk.close();
		}

		System.out.println("Finished!");
	}
}
