/*
 * Command-line tool that scans every metadata row and, for each pmid already seen, reports the row
 * (mode 0) or deletes it (mode 1), keeping the first row read per pmid. It prints a line per row
 * and ends with counts of unique and duplicate rows.
 */
package org.almetra.spider;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.Vector;

import org.almetra.config.Config;

public class CheckDuplicateAll extends Thread {

  public static void log(String entry) {
    System.out.println(new Date() + ":" + entry);
  }

  public static void main (String args[]) throws Exception {

    int i, j, k, id, mode = 0;
    String pmid;
    Vector pmidVec = new Vector();
    Connection dbConn;
    Statement st1, st2;
    ResultSet rs;

    if (args.length < 1) {
      System.err.println("Usage: checkDuplicateAll mode");
      System.err.println("mode: 0 for duplicate report only; 1 for "+
                         "duplicate removal");
      System.exit(-1);
    }
    mode = Integer.parseInt(args[0]);

    Class.forName("com.mysql.jdbc.Driver").newInstance();
    dbConn = DriverManager.getConnection(Config.SEARCHDB_STR);
    st1 = dbConn.createStatement();
    st2 = dbConn.createStatement();

    // The query has no ORDER BY, so the copy that survives is whichever one the database returns
    // first.
    rs = st1.executeQuery("select id, pmid from metadata");
    for (i = j = k = 0; rs.next() == true; i++) {
      id = rs.getInt(1);
      pmid = rs.getString(2);
      System.out.print("row: " + i + ": id is " + id + ", pmid is " + pmid);
      if (!pmidVec.contains(pmid)) {
        pmidVec.add(pmid);
        System.out.println();
        j++;
      } else {
        if (mode == 1) {
          // A second statement is used because running one on st1 would close rs mid-scan.
          st2.executeUpdate("delete from metadata where id="+
                            id);
          System.out.println("<--removed");
        } else
          System.out.println("<--detected");
        k++;
      }
    }
    System.out.println("no of unique rows: " + j +
                       ", no of duplicate rows detected: " + k);
  }
}
