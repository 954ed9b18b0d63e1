/*
 * Command-line tool that finds metadata rows whose identifier contains a journal string and that
 * repeat a pmid already seen, then either reports them (mode 0) or deletes them (mode 1). The
 * first row read for each pmid is kept, so which copy survives depends on the order the database
 * returns rows in.
 */
package org.almetra.spider;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.Vector;

import org.almetra.config.Config;

public class CheckDuplicate extends Thread {

  public static void log(String entry) {
    System.out.println(new Date() + ":" + entry);
  }

  public static void main (String args[]) throws Exception {

    int i, j, k, id, mode = 0;
    String pmid;
    String journal;
    Vector pmidVec = new Vector();
    Connection dbConn;
    PreparedStatement st1;
    Statement st2;
    ResultSet rs;

    if (args.length < 2) {
      System.err.println("Usage: checkDuplicate mode journal");
      System.err.println("mode: 0 for duplicate report only; 1 for "+
                         "duplicate removal");
      System.err.println("journal: e.g. plantphysiol");
      System.exit(-1);
    }
    // A mode other than 1 only reports; a non-numeric mode throws NumberFormatException.
    mode = Integer.parseInt(args[0]);
    journal = args[1];

    Class.forName("com.mysql.jdbc.Driver").newInstance();
    dbConn = DriverManager.getConnection(Config.SEARCHDB_STR);
    st1 = dbConn.prepareStatement("select id,pmid from metadata where identifier"+
                                  " like ?");
    st2 = dbConn.createStatement();

    // The journal is wrapped in % for a substring match; any % or _ inside it also acts as an SQL
    // wildcard.
    st1.setString(1, "%" + journal + "%");
    rs = st1.executeQuery();
    for (i = j = k = 0; rs.next() == true; i++) {
      id = rs.getInt(1);
      pmid = rs.getString(2);
      System.out.print("row: " + i + ": id is " + id + ", pmid is " + pmid);
      // Seen pmids are kept in a Vector searched linearly; a null pmid is matched like any other
      // value.
      if (!pmidVec.contains(pmid)) {
        pmidVec.add(pmid);
        System.out.println();
        j++;
      } else {
        if (mode == 1) {
          // Deletes go through st2, since executing another statement on st1 would close the
          // result set being read.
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
