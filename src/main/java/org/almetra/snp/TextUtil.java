package org.almetra.snp;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.oro.text.perl.Perl5Util;

/**
 * Describes one column (name, SQL type, length) and holds its current value while rows are built
 * and inserted.
 */
public class TextUtil {

  private String name;
  private String type;
  private int length;
  private String value;

  public TextUtil(String name, String type, int length, String value) {
    this.name = name;
    this.type = type;
    this.length = length;
    this.value = value;
  }

  public static String cleanVARCHAR(String str) {
    Perl5Util plUtil = new Perl5Util();
    // Puts a backslash before every single quote, for example O'Brien becomes O\'Brien.
    str = plUtil.substitute("s/[']/\\\\'/g", str);
    return str;
  }
  /**
   * Drops thousands separators, for example "1,234" becomes "1234". An empty field becomes "-1".
   */
  public static String cleanINT(String str) {
    Perl5Util plUtil = new Perl5Util();
    str = plUtil.substitute("s/[,]//g", str);
    if (str.length() == 0)
      return "-1";
    else
      return str;
  }

  public static String cleanFLOAT(String str) {
    Perl5Util plUtil = new Perl5Util();
    str = plUtil.substitute("s/[,]//g", str);
    if (str.length() == 0)
      return "-1";
    else
      return str;
  }

  /**
   * Builds a CREATE TABLE statement from the column list. TEXT columns get no length, and other
   * types get "type(length)". At least one column is required, since the last column is always
   * read outside the loop.
   */
  public static void createTable(Vector columns,
                                 boolean usePKey,
                                 Connection dbConn,
                                 String table) throws Exception {
    int i, n;
    String sql;
    TextUtil tutil;
    Statement stmt;
    System.out.println("Creating table " + table);
    sql = "create table " +  table + "(";
    if (usePKey) sql += "id int auto_increment,";
    for (i = 0, n = columns.size(); i < n-1; i++) {
      tutil = (TextUtil)columns.elementAt(i);
      if (tutil.type.equals("TEXT"))
        sql += tutil.name + " " + tutil.type + ",";
      else
        sql += tutil.name + " " + tutil.type + "(" + tutil.length + "),";
    }
    // The last column is written without a trailing comma.
    tutil = (TextUtil)columns.elementAt(i);
    if (tutil.type.equals("TEXT"))
      sql += tutil.name + " " + tutil.type;
    else
      sql += tutil.name + " " + tutil.type + "(" + tutil.length + ")";
    if (usePKey) sql += ", primary key(id)";
    sql += ")";
    System.out.println("sql is " + sql);
    stmt = dbConn.createStatement();
    try {
      stmt.execute(sql);
    } finally {
      stmt.close();
    }
  }

  /**
   * Splits one delimited line into the column values in list order and inserts them as one row. A
   * line with fewer fields than columns makes nextToken throw.
   */
  public static void addRow(Vector columns, String line, String delim,
                            int rowIdx, Connection dbConn, String table)
                            throws Exception {
    int i, n;
    String sql;
    TextUtil tutil;
    String str;
    // The first field has no delimiter before it: one that starts the line ends an empty field.
    boolean inSpace = true;
    Statement stmt;
    System.out.println("Adding row " + rowIdx + " of " + table);
    // Delimiters come back as tokens, so an empty field shows up as two delimiters in a row.
    StringTokenizer st = new StringTokenizer(line, delim, true);
    for (i = 0, n = columns.size(); i < n; i++) {
      str = st.nextToken();
      // On a delimiter, the next token is the field. If that is also a delimiter, the field is
      // empty and is read as "", as is a last field after the line's final delimiter. inSpace
      // keeps a run of delimiters from being skipped twice. For "a,,b" the fields are "a", ""
      // and "b", for ",a," they are "", "a" and "".
      if (str.equals(delim)) {
        if (!inSpace) {
          str = st.hasMoreTokens() ? st.nextToken() : delim;
          if (str.equals(delim))
            inSpace = true;
        }
      } else
        inSpace = false;
      if (str.equals(delim)) str = "";
      tutil = (TextUtil)columns.elementAt(i);
      // Types ending in CHAR, including VARCHAR, and TEXT are kept as read. INT types go through
      // cleanINT, and anything else through cleanFLOAT. So an empty field turns into
      // "-1" in a numeric column.
      if (tutil.type.endsWith("CHAR") || tutil.type.startsWith("TEXT"))
        tutil.value = str;
      else if (tutil.type.startsWith("INT"))
        tutil.value = cleanINT(str);
      else
        tutil.value = cleanFLOAT(str);
      columns.setElementAt(tutil, i);
    }
    sql = "insert into " + table + "(";
    for (i = 0, n = columns.size(); i < n-1; i++) {
      tutil = (TextUtil)columns.elementAt(i);
      sql += tutil.name + ",";
    }
    tutil = (TextUtil)columns.elementAt(i);
    sql += tutil.name;
    sql += ") values (";
    for (i = 0, n = columns.size(); i < n-1; i++) {
      sql += "?,";
    }
    sql += "?";
    sql += ")";

    PreparedStatement pstmt = dbConn.prepareStatement(sql);
    for (i = 0, n = columns.size(); i < n; i++) {
      tutil = (TextUtil)columns.elementAt(i);
      // Every value is bound as a string, and the parameter index is 1-based.
      pstmt.setString(i + 1, tutil.value);
    }
    pstmt.executeUpdate();
    pstmt.close();
  }
}
