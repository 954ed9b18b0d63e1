/*
 * Loads every row of a JDBC result set into memory as RecTAMAL records, then lets callers walk
 * them with a cursor that mimics ResultSet: beforeFirst, next, then getRec, getInt or getString
 * for the current row. The constructor reads columns by the 1-based index constants at the bottom
 * of the class, while the getters look columns up by name. Indicator columns are answered as "1"
 * or "0" from bits of the record's getFlags(). The cursor and row count are shared state set at
 * the end of the constructor, so next() must be called before any getter.
 */
package org.almetra.snp;

import java.sql.ResultSet;
import java.util.ArrayList;

public class ResultSetTAMAL extends ArrayList {

  public ResultSetTAMAL(ResultSet rs) throws Exception {

    // Preallocates room for INITIAL_SIZE (one million) records so large loads avoid repeated array
    // growth.
    super(INITIAL_SIZE);
    // Rewinds first so every row is loaded even if the caller already moved the cursor; under JDBC
    // this throws SQLException on a forward-only result set, so the caller must pass a scrollable
    // one.
    rs.beforeFirst();
    while (rs.next()) {
      // Columns are fetched by position, so the query must return them in the order of the index
      // constants below; only chromEnd is read as an int.
      RecTAMAL rec = new RecTAMAL(rs.getString(ID), rs.getString(CHROM),
                                  rs.getString(SNPID),rs.getInt(CHROMEND),
                                  rs.getString(HTSNPGAB_CEU),
                                  rs.getString(HTSNPGAB_HCB),
                                  rs.getString(HTSNPGAB_JPT),
                                  rs.getString(HTSNPGAB_YRI),
                                  rs.getString(HTSNPTAG_CEU),
                                  rs.getString(HTSNPTAG_HCB),
                                  rs.getString(HTSNPTAG_JPT),
                                  rs.getString(HTSNPTAG_YRI),
                                  rs.getString(NONSYNON),
                                  rs.getString(SPLICE),
                                  rs.getString(SYNON),
                                  rs.getString(INTRON),
                                  rs.getString(PROMOTER),
                                  rs.getString(P99),
                                  rs.getString(REGPOT),
                                  rs.getString(TFBS),
                                  rs.getString(HTSNP_GAB),
                                  rs.getString(HTSNP_TAG));

      add(rec);
    }

    // Starts before the first record, so the first next() lands on index 0.
    cursor = -1;
    // The row count is captured once; records added later through ArrayList methods are never
    // reached by next().
    size = size();
  }

  public void beforeFirst() {
    cursor = -1;
  }

  /**
   * With 3 records, successive calls move cursor to 0, 1 and 2 returning true, then to 3 returning
   * false; the cursor keeps growing on further calls.
   */
  public boolean next() {
    cursor++;
    if (cursor < size)
      return true;
    else
      return false;
  }

  public RecTAMAL getRec() {
    // Calling this before next() (cursor -1), or after next() returned false, makes ArrayList.get
    // throw IndexOutOfBoundsException; the same holds for both getters below.
    return (RecTAMAL)this.get(cursor);
  }

  public int getInt(String col) {
    RecTAMAL rec = (RecTAMAL)this.get(cursor);
    // Only chromEnd is numeric here; any other name yields -1 rather than an error.
    if (col.equals("chromEnd"))
      return rec.getChromEnd();
    else
      return -1;
  }

  public String getString(String col) {
    RecTAMAL rec = (RecTAMAL)this.get(cursor);
    // All indicator columns are answered from this one bit set, and column names are matched
    // case-sensitively.
    int flags = rec.getFlags();
    if (col.equals("id"))
      return rec.getId();
    else if (col.equals("chrom"))
      return rec.getChrom();
    else if (col.equals("snpid"))
      return rec.getSnpid();
    else if (col.equals("chromEnd"))
      return Integer.toString(rec.getChromEnd());
    else {
      if (col.equals("htSNPgab_CEU")) {
        // Each indicator column becomes "1" when its RecTAMAL bit is set in flags and "0"
        // otherwise; every branch below follows this pattern.
        if ((flags & RecTAMAL.HTSNPGAB_CEU_FG) > 0)
          return "1";
        else
          return "0";
      }
      else if (col.equals("htSNPgab_HCB")) {
        if ((flags & RecTAMAL.HTSNPGAB_HCB_FG) > 0)
          return "1";
        else
          return "0";
      }
      else if (col.equals("htSNPgab_JPT")) {
        if ((flags & RecTAMAL.HTSNPGAB_JPT_FG) > 0)
          return "1";
        else
          return "0";
      }
      else if (col.equals("htSNPgab_YRI")) {
        if ((flags & RecTAMAL.HTSNPGAB_YRI_FG) > 0)
          return "1";
        else
          return "0";
      }
      // Starts a fresh chain, reached only when none of the four htSNPgab names matched, since
      // those branches all return.
      if (col.equals("htSNPtag_CEU")) {
        if ((flags & RecTAMAL.HTSNPTAG_CEU_FG) > 0)
          return "1";
        else
          return "0";
      }
      else if (col.equals("htSNPtag_HCB")) {
        if ((flags & RecTAMAL.HTSNPTAG_HCB_FG) > 0)
          return "1";
        else
          return "0";
      }
      else if (col.equals("htSNPtag_JPT")) {
        if ((flags & RecTAMAL.HTSNPTAG_JPT_FG) > 0)
          return "1";
        else
          return "0";
      }
      else if (col.equals("htSNPtag_YRI")) {
        if ((flags & RecTAMAL.HTSNPTAG_YRI_FG) > 0)
          return "1";
        else
          return "0";
      }

      else if (col.equals("nonsynon")) {
        if ((flags & RecTAMAL.NONSYNON_FG) > 0)
          return "1";
        else
          return "0";
      }
      else if (col.equals("splice")) {
        if ((flags & RecTAMAL.SPLICE_FG) > 0)
          return "1";
        else
          return "0";
      }
      else if (col.equals("synon")) {
        if ((flags & RecTAMAL.SYNON_FG) > 0)
          return "1";
        else
          return "0";
      }
      else if (col.equals("intron")) {
        if ((flags & RecTAMAL.INTRON_FG) > 0)
          return "1";
        else
          return "0";
      }
      else if (col.equals("promoter")) {
        if ((flags & RecTAMAL.PROMOTER_FG) > 0)
          return "1";
        else
          return "0";
      }
      else if (col.equals("p99")) {
        if ((flags & RecTAMAL.P99_FG) > 0)
          return "1";
        else
          return "0";
      }
      else if (col.equals("regpot")) {
        if ((flags & RecTAMAL.REGPOT_FG) > 0)
          return "1";
        else
          return "0";
      }
      else if (col.equals("tfbs")) {
        if ((flags & RecTAMAL.TFBS_FG) > 0)
          return "1";
        else
          return "0";
      }
      else if (col.equals("htsnp_gab")) {
        if ((flags & RecTAMAL.HTSNP_GAB_FG) > 0)
          return "1";
        else
          return "0";
         }
      else if (col.equals("htsnp_tag")) {
        if ((flags & RecTAMAL.HTSNP_TAG_FG) > 0)
          return "1";
        else
          return "0";
     }
   }
     // Reached for any name not listed above, such as "CHROM" or "chromend", so callers get null
     // rather than an exception.
     return null;
  }

  private int cursor;
  private int size;
  /**
   * JDBC column positions (1-based) used by the constructor, from id at 1 to htsnp_tag at 22;
   * NUMCOL equals the last position.
   */
  public static int ID = 1;
  public static int CHROM = 2;
  public static int SNPID = 3;
  public static int CHROMEND = 4;
  public static int HTSNPGAB_CEU = 5;
  public static int HTSNPGAB_HCB = 6;
  public static int HTSNPGAB_JPT = 7;
  public static int HTSNPGAB_YRI = 8;
  public static int HTSNPTAG_CEU = 9;
  public static int HTSNPTAG_HCB = 10;
  public static int HTSNPTAG_JPT = 11;
  public static int HTSNPTAG_YRI = 12;
  public static int NONSYNON = 13;
  public static int SPLICE = 14;
  public static int SYNON = 15;
  public static int INTRON = 16;
  public static int PROMOTER = 17;
  public static int P99 = 18;
  public static int REGPOT = 19;
  public static int TFBS = 20;
  public static int HTSNP_GAB = 21;
  public static int HTSNP_TAG = 22;
  public static int NUMCOL = 22;
  public static int INITIAL_SIZE = 1000000;
}
