/*
 * Prints a rating for each review by one user of a document named in a list file, with a prefix
 * for the type of the review's query in a given session. Document ids are read one per line, the
 * user's reviews are fetched once, and each listed review's query is looked up by query id and
 * session.
 */
package org.almetra.profile;

import java.io.BufferedReader;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.Vector;

import org.almetra.config.Config;

public class ReviewAnalyzer {

	public static void log(String log) {
		System.out.println(new Date() + ":" + log);
	}

	public static void main(String[] args) throws Exception 
	{
		Connection con = null;
		String line = null;
		Vector<String> list = new Vector<String>();

		if (args.length < 3) {
			System.out.println("Usage: reviewAnalyzer userid qsession doclist");
			System.out.println("For example: reviewAnalyzer 7 test review_doc_schizophrenia");			
			System.exit(-1);
		}

		String userid = args[0];
		String qsession = args[1];
		BufferedReader reader = new BufferedReader(new FileReader(args[2]));
		while ((line = reader.readLine()) != null) {
			list.add(line);
		}
		reader.close();
		
		Class.forName("com.mysql.jdbc.Driver").newInstance();
		con = DriverManager.getConnection(Config.REVIEWDB_STR);

		String sql = "SELECT docid, query, rating FROM reviews WHERE userid=?";
		PreparedStatement stmt1 = con.prepareStatement(sql);
		stmt1.setString(1, userid);
		ResultSet rs1 = stmt1.executeQuery();

		sql = "SELECT type FROM queries WHERE qid=? AND qsession=?";
		PreparedStatement stmt2 = con.prepareStatement(sql);

		int cnt = 0;
		rs1.beforeFirst();
		while (rs1.next()) {
			String docid = rs1.getString("docid");
			// Reviews of documents not in the list file are skipped.
			if (!list.contains(docid)) continue;
			
			int qid = rs1.getInt("query");
			int rating = rs1.getInt("rating");
			
			stmt2.setInt(1, qid);
			stmt2.setString(2, qsession);
			ResultSet rs2 = stmt2.executeQuery();
			if (rs2.next()) {
				cnt++;
				String type = rs2.getString("type");
				// A fulltxt query prints prefix 1 and any other type prints prefix 2, so rating 4
				// on a fulltxt query prints "1: 4".
				if (type.equals("fulltxt")) {
					System.out.println("1: " + rating);
				} else {
					System.out.println("2: " + rating);
				}
				// Later reviews of the same document are skipped, so each listed document prints
				// at most once.
				list.remove(docid);
			}
		}
		con.close();
	}
}
