/*
 * Merges pairs of rows in the metadata table. For each id from start to end whose row has no pmid,
 * it looks for another row that has a pmid and whose fulltxt contains the first row's title. It
 * copies that row's fulltxt and pmid onto the first row and then deletes the other row. main reads
 * one "start end" range per config line, runs a Merger thread for it and joins that thread before
 * reading the next line, so ranges are processed one after another.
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

import org.almetra.config.Config;

public class Merger extends Thread {
  int start;
  int end;

  Merger(int start, int end) {
    this.start = start;
    this.end = end;
  }

  // Escape a value for use inside a quoted SQL string literal
  static String quote(String value) {
    if (value == null) {
      return null;
    }
    // Single quotes are doubled and backslashes are doubled, so it's becomes it''s and a\b becomes
    // a\\b inside the quoted literal.
    return value.replace("\\", "\\\\").replace("'", "''");
  }

  public void run() {

    try {
      
      // Load database driver and connect
      Class.forName("com.mysql.jdbc.Driver").newInstance();
      Connection dbConn = DriverManager.getConnection(Config.SEARCHDB_STR);
      Statement st  = dbConn.createStatement();

      String queryStr;
      ResultSet rs;
      // The end + 1 bound makes the range inclusive: start 5 and end 7 visit ids 5, 6 and 7.
      for (int i = start; i < end + 1; i++) {
	queryStr = "select title from metadata where pmid IS NULL and id=" + i;

	rs = st.executeQuery(queryStr);

	if (rs.next()) {
	  String title = rs.getString("title");
	  
	  queryStr = "select id, fulltxt, pmid from metadata where fulltxt like '%" + quote(title) +
	    "%' and pmid IS NOT NULL";

	  // Running a new query on the same Statement closes the title result set, which is no longer
	  // needed at this point.
	  rs = st.executeQuery(queryStr);
 
	  // Only the first matching row is merged. Row j's values are written onto row i before row j
	  // is deleted.
	  if (rs.next()) {
	    String fulltxt = rs.getString("fulltxt");
	    String pmid = rs.getString("pmid");
	    int j = rs.getInt("id");
	    queryStr = "update metadata SET fulltxt='" + quote(fulltxt) + "', pmid='" + quote(pmid) +
	      "' where id=" + i;

	    st.executeUpdate(queryStr);
	    queryStr = "delete from metadata where id=" + j;

	    st.executeUpdate(queryStr);
	  }
	}
      }
      dbConn.close();
    } catch(Exception e) {
      // Any exception stops the rest of the range, so later ids in it are not processed.
      log("Error message: " + e.getMessage());
    }
  }   
  
  public static void log(String entry) 
  {
    System.out.println(new Date() + ":" + entry);
  }

  public static void main(String[] args) throws Exception {

    String cfgStr = "";
    int start = 0;
    int end = 0;

    if (args.length < 1) {
      System.out.println("Usage: merge config-file");
      System.exit(-1);
    }
    
    // Read config file
    BufferedReader cfgIn = new BufferedReader(new FileReader(args[0]));
    while ((cfgStr = cfgIn.readLine()) != null) {
      // Lines starting with # are skipped. Any other line, an empty one included, must hold two
      // integers or the program exits.
      if (cfgStr.startsWith("#")) {
	continue;
      }

      StringTokenizer st = new StringTokenizer(cfgStr, " ");
      if (st.hasMoreTokens()) {
	start = Integer.parseInt(st.nextToken());
      } else {
	System.out.println("bad config file");
	System.exit(-1);
      }

      if (st.hasMoreTokens()) {
	end = Integer.parseInt(st.nextToken());
      } else {
	System.out.println("bad config file");
	System.exit(-1);
      }      

      Merger mg = new Merger(start, end);
      mg.start();
      mg.join();
    }
  }  

}
