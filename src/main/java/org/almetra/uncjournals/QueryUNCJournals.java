/*
 * Builds a five-sheet report workbook from the three journal tables. It first caches every title
 * from each table in a Vector, then writes one sheet per group. group1 holds faculty titles also
 * in the library list and group2 those also in the UNC list. group3 and group4 hold library and
 * UNC titles not faculty-published, and group5 holds faculty titles in neither subscription list.
 * Groups 1 and 2 match titles with SQL joins; groups 3 to 5 filter in Java with Vector.contains.
 */
package org.almetra.uncjournals;

import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.almetra.config.Config;

public class QueryUNCJournals {
	public static void main(String[] args)
		throws Exception {
		Connection dbConn = null;
		Vector facultyPublishedSet = new Vector();
		Vector librarySubscribedSet = new Vector();
		Vector uncSubscribedSet = new Vector();

		// The single argument is the output workbook path.
		if (args.length < 1) {
			System.out.println("Usage: queryUNCJournals xls");
			System.out.println("queryUNCJournals ../data/uncjournals.xls");
			System.exit(-1);
		}

		// create the excel file
		FileOutputStream fos = new FileOutputStream(args[0]);
		// The stream above has already created or truncated the output file; the workbook's sheets
		// stay in memory until write() at the end.
		WritableWorkbook wbk = Workbook.createWorkbook(fos);

		// load JDBC driver
		Class.forName("com.mysql.jdbc.Driver").newInstance();

		// connect to database to retrieve data
		dbConn = DriverManager.getConnection(Config.UNCJOURNALSDB_STR);
		// This one Statement runs every query. Under JDBC, a new query closes the statement's
		// previous ResultSet, so each block finishes reading its rows before the next query.
		Statement stmt = dbConn.createStatement();

		// get data from all three tables
		{
			// get all of the title names from facultyPublished
			String sql = "SELECT sourceTitle FROM facultyPublished";
			// These Vectors serve as title sets; contains scans linearly, so each row filtered in
			// groups 3 to 5 costs one pass over a list.
			ResultSet rs = stmt.executeQuery(sql);
			rs.beforeFirst();
			while (rs.next()) facultyPublishedSet.add(rs.getString("sourceTitle"));

			// get all of the title names from librarySubscribed
			sql = "SELECT printTitleName FROM librarySubscribed";
			rs = stmt.executeQuery(sql);
			rs.beforeFirst();
			while (rs.next()) librarySubscribedSet.add(rs.getString("printTitleName"));

			// get all of the title names from uncSubscribed
			sql = "SELECT title FROM uncSubscribed";
			rs = stmt.executeQuery(sql);
			rs.beforeFirst();
			while (rs.next()) uncSubscribedSet.add(rs.getString("title"));
		}

		// group one
		{
			// createSheet at index 0 puts each new sheet in front, so the saved order runs from
			// group5 first to group1 last.
			WritableSheet sheet = wbk.createSheet("group1", 0);

			// get the data
			String sql = "SELECT facultyPublished.sourceTitle, facultyPublished.groupCount, facultyPublished.year, librarySubscribed.publisherName FROM facultyPublished, librarySubscribed WHERE (facultyPublished.sourceTitle = librarySubscribed.printTitleName)";
			// Exact-title inner join, so a title matching several library rows appears once per
			// matching pair.
			ResultSet rs = stmt.executeQuery(sql);

			// add header
			sheet.addCell(new Label(0, 0, "Journal Name"));
			sheet.addCell(new Label(1, 0, "Year"));
			sheet.addCell(new Label(2, 0, "Group Count"));
			sheet.addCell(new Label(3, 0, "Publisher"));
			sheet.addCell(new Label(4, 0, "UNC Published"));
			sheet.addCell(new Label(5, 0, "UNC Subscribed"));

			// add data
			int i = 1;
			rs.beforeFirst();
			while (rs.next()) {
				sheet.addCell(new Label(0, i, rs.getString("sourceTitle")));
				sheet.addCell(new Label(1, i, rs.getString("year")));
				// groupCount is an INT column, so getString yields digits; cells that were empty
				// in the source were stored as -1 and show as -1 here.
				sheet.addCell(new jxl.write.Number(2, i, Integer.parseInt(rs.getString("groupCount"))));
				sheet.addCell(new Label(3, i, rs.getString("publisherName")));
				sheet.addCell(new Label(4, i, "yes"));
				sheet.addCell(new Label(5, i, "yes"));
				i++;
			}
		}

		// group two
		{
			WritableSheet sheet = wbk.createSheet("group2", 0);

			// get the data
			String sql = "SELECT facultyPublished.sourceTitle, facultyPublished.groupCount, facultyPublished.year, uncSubscribed.publisher FROM facultyPublished, uncSubscribed WHERE (facultyPublished.sourceTitle = uncSubscribed.title)";
			// Same layout as group1, matched against the UNC subscription list and using that
			// table's publisher column.
			ResultSet rs = stmt.executeQuery(sql);

			// add header
			sheet.addCell(new Label(0, 0, "Journal Name"));
			sheet.addCell(new Label(1, 0, "Year"));
			sheet.addCell(new Label(2, 0, "Group Count"));
			sheet.addCell(new Label(3, 0, "Publisher"));
			sheet.addCell(new Label(4, 0, "UNC Published"));
			sheet.addCell(new Label(5, 0, "UNC Subscribed"));

			// add data
			int i = 1;
			rs.beforeFirst();
			while (rs.next()) {
				sheet.addCell(new Label(0, i, rs.getString("sourceTitle")));
				sheet.addCell(new Label(1, i, rs.getString("year")));
				sheet.addCell(new jxl.write.Number(2, i, Integer.parseInt(rs.getString("groupCount"))));
				sheet.addCell(new Label(3, i, rs.getString("publisher")));
				sheet.addCell(new Label(4, i, "yes"));
				sheet.addCell(new Label(5, i, "yes"));
				i++;
			}
		}

		// group three
		{
			WritableSheet sheet = wbk.createSheet("group3", 0);

			// get all of the title names from librarySubscribed
			String sql = "SELECT printTitleName, publisherName FROM librarySubscribed";
			ResultSet rs = stmt.executeQuery(sql);

			// add header
			sheet.addCell(new Label(0, 0, "Journal Name"));
			sheet.addCell(new Label(1, 0, "Year"));
			sheet.addCell(new Label(2, 0, "Group Count"));
			sheet.addCell(new Label(3, 0, "Publisher"));
			sheet.addCell(new Label(4, 0, "UNC Published"));
			sheet.addCell(new Label(5, 0, "UNC Subscribed"));

			// add data
			int i = 1;
			rs.beforeFirst();
			while (rs.next()) {
				String title = rs.getString("printTitleName");
				// A skipped title undoes the increment below, so kept titles land on consecutive
				// rows. With A kept, B skipped and C kept, A goes to row 1, i moves 2, 1, 2 for B,
				// and C goes to row 2.
				if (facultyPublishedSet.contains(title)) {
					i--;
				} else {
					sheet.addCell(new Label(0, i, title));
					// Year and group count exist only in facultyPublished, so these cells stay
					// blank for titles that are not faculty-published.
					sheet.addCell(new Label(1, i, ""));
					sheet.addCell(new Label(2, i, ""));
					sheet.addCell(new Label(3, i, rs.getString("publisherName")));
					sheet.addCell(new Label(4, i, "no"));
					sheet.addCell(new Label(5, i, "yes"));
				}
				i++;
			}
		}

		// group four
		{
			WritableSheet sheet = wbk.createSheet("group4", 0);

			// get all of the title names from uncSubscribed
			String sql = "SELECT title, publisher FROM uncSubscribed";
			ResultSet rs = stmt.executeQuery(sql);

			// add header
			sheet.addCell(new Label(0, 0, "Journal Name"));
			sheet.addCell(new Label(1, 0, "Year"));
			sheet.addCell(new Label(2, 0, "Group Count"));
			sheet.addCell(new Label(3, 0, "Publisher"));
			sheet.addCell(new Label(4, 0, "UNC Published"));
			sheet.addCell(new Label(5, 0, "UNC Subscribed"));

			// add data
			int i = 1;
			rs.beforeFirst();
			while (rs.next()) {
				String title = rs.getString("title");
				// Same filter and row-index handling as group3, applied to the UNC subscription
				// titles.
				if (facultyPublishedSet.contains(title)) {
					i--;
				} else {
					sheet.addCell(new Label(0, i, title));
					sheet.addCell(new Label(1, i, ""));
					sheet.addCell(new Label(2, i, ""));
					sheet.addCell(new Label(3, i, rs.getString("publisher")));
					sheet.addCell(new Label(4, i, "no"));
					sheet.addCell(new Label(5, i, "yes"));
				}
				i++;
			}
		}

		// group five
		{
			WritableSheet sheet = wbk.createSheet("group5", 0);

			// get all of the title names from facultyPublished
			String sql = "SELECT sourceTitle, year, groupCount FROM facultyPublished";
			ResultSet rs = stmt.executeQuery(sql);

			// add header
			sheet.addCell(new Label(0, 0, "Journal Name"));
			sheet.addCell(new Label(1, 0, "Year"));
			sheet.addCell(new Label(2, 0, "Group Count"));
			sheet.addCell(new Label(3, 0, "Publisher"));
			sheet.addCell(new Label(4, 0, "UNC Published"));
			sheet.addCell(new Label(5, 0, "UNC Subscribed"));

			// add data
			int i = 1;
			rs.beforeFirst();
			while (rs.next()) {
				String title = rs.getString("sourceTitle");
				// A faculty title is kept only if it is in neither subscription list; a match in
				// either takes the same skip path.
				if (librarySubscribedSet.contains(title)) {
					i--;
				} else if (uncSubscribedSet.contains(title)) {
					i--;
				} else {
					sheet.addCell(new Label(0, i, title));
					sheet.addCell(new Label(1, i, rs.getString("year")));
					sheet.addCell(new jxl.write.Number(2, i, Integer.parseInt(rs.getString("groupCount"))));
					sheet.addCell(new Label(3, i, ""));
					sheet.addCell(new Label(4, i, "yes"));
					sheet.addCell(new Label(5, i, "no"));
				}
				i++;
			}
			rs.close();
		}

		// write and close the workbook
		wbk.write();
		// Closing after write() finishes the output file; nothing reaches disk before that write.
		wbk.close();
	}
}
