/*
 * Loads a tab-delimited text file into a TAMAL table. main defines the columns as TextUtil entries
 * and creates the table with TextUtil.createTable. It then reads the file line by line and hands
 * each data line, the tab delimiter and a running counter to TextUtil.addRow, using the same
 * column Vector throughout.
 */
package org.almetra.snp;

import java.io.BufferedReader;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Vector;

import org.almetra.config.Config;

/**
 * Insert the tab-delimited TAMAL text file into a database.
 */
public class InsertTAMAL
{
	/**
	 * Creates the TAMAL table and fills it from the given text file.
	 *
	 *@param  args           path of the TAMAL text file
	 *@exception  Exception  on database or file errors
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void main( String[] args ) throws Exception {
		Connection dbConn = null;
		if( args.length < 1 ) {
			System.out.println("Usage: insertTAMAL file");
			System.out.println("insertTAMAL ../data/tamal.txt");
			System.exit(-1);
		}
		Class.forName("com.mysql.jdbc.Driver").newInstance();
		dbConn = DriverManager.getConnection( Config.SEARCHDB_STR );
		String file = args[0];
		BufferedReader tmIn = new BufferedReader(new FileReader( file ));
		String line = null;

		// The column order differs from InsertTAMALXLS: htsnp_gab and htsnp_tag come last rather
		// than right after chromEnd. The var_dbsnp, var_hapmap, var_perleg, var_affy and nonzero
		// columns appear only in this list, and the flags are TINYINT where the workbook loader
		// uses INT.
		Vector cat = new Vector();
                cat.add( new TextUtil("cbin", "INT", 5, null) );
                cat.add( new TextUtil("chrom", "VARCHAR", 5, null) );
                cat.add( new TextUtil("snpid", "VARCHAR", 20, null) );
                cat.add( new TextUtil("chromEnd", "INT", 10, null) );

                cat.add( new TextUtil("htSNPgab_CEU", "TINYINT", 1, null) );
                cat.add( new TextUtil("htSNPgab_HCB", "TINYINT", 1, null) );
                cat.add( new TextUtil("htSNPgab_JPT", "TINYINT", 1, null) );
                cat.add( new TextUtil("htSNPgab_YRI", "TINYINT", 1, null) );
                cat.add( new TextUtil("htSNPtag_CEU", "TINYINT", 1, null) );
                cat.add( new TextUtil("htSNPtag_HCB", "TINYINT", 1, null) );
                cat.add( new TextUtil("htSNPtag_JPT", "TINYINT", 1, null) );
                cat.add( new TextUtil("htSNPtag_YRI", "TINYINT", 1, null) );
                cat.add( new TextUtil("var_dbsnp",    "TINYINT", 1, null) );
                cat.add( new TextUtil("var_hapmap",   "TINYINT", 1, null) );
                cat.add( new TextUtil("var_perleg",   "TINYINT", 1, null) );
                cat.add( new TextUtil("var_affy",     "TINYINT", 1, null) );
                cat.add( new TextUtil("nonzero",      "TINYINT", 1, null) );
                cat.add( new TextUtil("nonsynon",     "TINYINT", 1, null) );
                cat.add( new TextUtil("splice",       "TINYINT", 1, null) );
                cat.add( new TextUtil("synon",        "TINYINT", 1, null) );
                cat.add( new TextUtil("intron",       "TINYINT", 1, null) );
                cat.add( new TextUtil("promoter",     "TINYINT", 1, null) );
                cat.add( new TextUtil("p99",          "TINYINT", 1, null) );
                cat.add( new TextUtil("regpot",       "TINYINT", 1, null) );
                cat.add( new TextUtil("tfbs",         "TINYINT", 1, null) );
                cat.add( new TextUtil("htsnp_gab",    "TINYINT", 1, null) );
                cat.add( new TextUtil("htsnp_tag",    "TINYINT", 1, null) );

		TextUtil.createTable( cat, true, dbConn, "TAMAL" );

                // read over header line
                int lineCount = 1;
                // The first line is read and discarded before the loop; on an empty file this
                // returns null, the loop's own readLine then returns null as well, and nothing is
                // inserted.
                line = tmIn.readLine();

		while( (line = tmIn.readLine()) != null ) {
                  // skip repeated header lines
                  if ( line.startsWith("cbin") ) continue;
		  TextUtil.addRow( cat, line, "\t", lineCount++, dbConn, "TAMAL" );
		}
		System.out.println("Done with InsertTAMAL");
	}
}
