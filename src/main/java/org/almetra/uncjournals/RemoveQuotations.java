package org.almetra.uncjournals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.almetra.config.Config;

// clean up extra quotation marks
public class RemoveQuotations {
	/**
	 * For each unc row, strips one pair of surrounding double quotes from area and journal and
	 * prints the stripped value.
	 */
	public static void main(String[] args)
		throws Exception {
		Connection dbConn = null;

		// load JDBC driver
		Class.forName("com.mysql.jdbc.Driver").newInstance();

		// connect to database to retrieve data
		dbConn = DriverManager.getConnection(Config.UNCJOURNALSDB_STR);
		Statement stmt = dbConn.createStatement();

		// parse the journal titles
		String sql = "SELECT id, area, journal FROM unc";
		ResultSet rs = stmt.executeQuery(sql);

		// read every record
		rs.beforeFirst();
		while (rs.next()) {
			int id = rs.getInt("id");
			String area = rs.getString("area");
			String journal = rs.getString("journal");

			// remove extra quotation marks
			if (area.startsWith("\"") &&
				area.endsWith("\"")) {
				area = area.substring(1, area.length() - 1);
				System.out.println("id: " + id + ", area: " + area);
			}
			
			if (journal.startsWith("\"") &&
				journal.endsWith("\"")) {
				journal = journal.substring(1, journal.length() - 1);
				System.out.println("id: " + id + ", journal: " + journal);
			}
		}
	}
}
