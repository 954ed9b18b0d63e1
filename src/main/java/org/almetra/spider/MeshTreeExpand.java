/*
 * Reads the term file named by the first argument and loads each term and its tree path into the
 * meshtree table over the connection given by Config.SEARCHDB_STR. Each line is split on ';' into
 * a term and a path, and single quotes in both are doubled. Before each insert, a select on the
 * same term and path skips pairs already stored. A line with no term or no path is reported and
 * skipped.
 */
package org.almetra.spider;

import java.io.BufferedReader;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.StringTokenizer;

import org.apache.oro.text.perl.Perl5Util;
import org.almetra.config.Config;

public class MeshTreeExpand extends Thread {
		
	
	public MeshTreeExpand() {
		
	}
	
	
	/**
	 * print a timestamped entry to standard output
	 * @param entry
	 */
	public static void log(String entry) {
		System.out.println(new Date()+":"+ entry);
	}
		
	/** 
     * main program.
     * 
     */
	public static void main(String args[]) throws Exception {
		String mtStr = null;
		int i, j, k;
		i = j = k = 0;
		Perl5Util util = new Perl5Util();
		if (args.length < 1) {
			System.err.println("Usage: meshTree mt-file");
			System.err.println("mt-file: e.g. mtrees2005.txt");
			System.exit(-1);
		}
		
		System.out.println("Read mt file");
		BufferedReader mtIn = new BufferedReader(new FileReader(args[0]));
		
		Class.forName("com.mysql.jdbc.Driver").newInstance ( );
		Connection dbConn = DriverManager.getConnection(Config.SEARCHDB_STR);
		Statement st1 = dbConn.createStatement();
		Statement st2 = dbConn.createStatement();
		
		// i counts the lines read, starting at zero, and only feeds the progress message.
		for (i = 0;(mtStr = mtIn.readLine()) != null; i++) {
			System.out.println("Processing line: "+i);
			StringTokenizer st = new StringTokenizer(mtStr, ";");
			String term, path;
			if (st.hasMoreTokens()) {
				term = st.nextToken();
				// A doubled quote lets an apostrophe in the value sit inside the quoted SQL
				// literals built below.
				term = util.substitute("s/'/''/g", term);
				if (st.hasMoreTokens()) {
					path = st.nextToken();
					path = util.substitute("s/'/''/g", path);
					if (path.length() > 1) {
						// Puts the first character and a dot in front of the path, e.g. C04.557
						// becomes C.C04.557; a path of one character stays as it is.
						path = path.substring(0, 1)+"."+path;
					}
				} else {
					System.out.println("Path not specified in "+mtStr);
					continue;
				}
			} else {
				System.out.println("Term not specified in "+mtStr);
				continue;
			}

			// The lookup uses the same quote-doubled values as the insert, so a rerun over the
			// same file adds nothing twice.
			ResultSet rs = st1.executeQuery("select id from meshtree where term = '"+term+
					"' and path = '"+path+"'");
			if (rs.next()) {
				System.out.println("Found duplicate term: "+term);
				continue;
			}
			st2.executeUpdate("insert into meshtree(term, path) values ('"+
					term+"','"+path+"')");
			System.out.println("Term: "+term+", Path: "+path+" inserted!");
		}
		System.out.println("Done with MeshTree building");
	}

}
