/*
 * Loads MeSH tree lines of the form term;path into the meshtree table, one row per distinct term
 * and path pair, and reports lines that lack either field. Each value is placed in an SQL literal
 * with its single quotes doubled. A pair already in the table is skipped.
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

public class MeshTree extends Thread {

    public static void log(String entry) {
	System.out.println(new Date() + ":" + entry);
    }

    public static void main(String[] args) throws Exception {
	int i = 0;
	int j = 0;
	int k = 0;
	Perl5Util util = new Perl5Util();
	if (args.length < 1) {
	    System.err.println("Usage: meshTree mt-file");
	    System.err.println("mt-file: e.g. mtrees2005.txt");
	    System.exit(-1);
	}

	System.out.println("Read mt file");
	BufferedReader mtIn = new BufferedReader(new FileReader(args[0]));
	Class.forName("com.mysql.jdbc.Driver").newInstance();
	Connection dbConn = DriverManager.getConnection(Config.SEARCHDB_STR);
	Statement st1 = dbConn.createStatement();
	Statement st2 = dbConn.createStatement();

	i=0;

	String mtStr;
	while ((mtStr = mtIn.readLine()) != null) {
	    System.out.println("Processing line: " + i++);
	    // Only the first two ; tokens are used. StringTokenizer drops empty tokens, so a line
	    // starting with ; takes its path as the term.
	    StringTokenizer st = new StringTokenizer(mtStr, ";");
	    if (st.hasMoreTokens()) {
		String term = st.nextToken();
		term = util.substitute("s/'/''/g", term);
		if (st.hasMoreTokens()) {
		    String path = st.nextToken();
		    path = util.substitute("s/'/''/g", path);
		    ResultSet rs = st1.executeQuery("select id from meshtree where term = '" + term +
						    "' and path = '" + path + "'");
		    // Duplicates are judged on the exact term and path pair, so the same term under a
		    // different path is inserted as a new row.
		    if (rs.next()) {
			System.out.println("Found duplicate term: " + term);
			    continue;
		    }		   
		    st2.executeUpdate("insert into meshtree(term, path) values ('" + term + "','" + path + "')");
	            System.out.println("Term: " + term + ", Path: " + path + " inserted!");
		} else {
		    System.out.println("Path not specified in " + mtStr);
		}
	    } else {
		System.out.println("Term not specified in " + mtStr);
	    }
	}
	System.out.println("Done with MeshTree building");
    }
}
