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
	System.out.println(new StringBuffer().
		           append(new Date()).
		           append(":").
		           append(entry).
		           toString());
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
	    System.out.println(new StringBuffer().
			       append("Processing line: ").
			       append(i++).toString());
	    StringTokenizer st = new StringTokenizer(mtStr, ";");
	    if (st.hasMoreTokens()) {
		String term = st.nextToken();
		term = util.substitute("s/'/''/g", term);
		if (st.hasMoreTokens()) {
		    String path = st.nextToken();
		    path = util.substitute("s/'/''/g", path);
		    ResultSet rs = st1.executeQuery(new StringBuffer().
			                            append("select id from meshtree ").
						    append("where term = '").
						    append(term).
						    append("' and path = '").
						    append(path).
						    append("'").
						    toString());
		    if (rs.next()) {
			System.out.println(new StringBuffer().
					   append("Found duplicate term: ").
					   append(term).
					   toString());
			    continue;
		    }		   
		    st2.executeUpdate(new StringBuffer().
			              append("insert into meshtree(term, path) ").
				      append("values ('").
				      append(term).
				      append("','").
				      append(path).
				      append("')").
				      toString());		 
	            System.out.println(new StringBuffer().
				       append("Term: ").
				       append(term).
				       append(", Path: ").
				       append(path).
				       append(" inserted!").
				       toString());
		} else {
		    System.out.println(new StringBuffer().
			               append("Path not specified in ").
				       append(mtStr).
				       toString());
		}
	    } else {
		System.out.println(new StringBuffer().
			           append("Term not specified in ").
				   append(mtStr).
				   toString());
	    }
	}
	System.out.println("Done with MeshTree building");
    }
}
