/*
 * Loads an SNP report workbook into four database tables through one connection. For each of the
 * README, VARDEF, SNPSTATS and ALL_SNPS worksheets, main builds a Vector of ExcelUtil column
 * entries and passes it to ExcelUtil.createTable to make the table. It then passes that same
 * Vector, with each data row, to ExcelUtil.addRow. The four tables are handled strictly in
 * sequence, and the column list is replaced with a new Vector before each one, so no entries carry
 * over between tables. Any database or workbook error escapes main as an exception and stops the
 * remaining loads.
 */
package org.almetra.snp;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Vector;

import jxl.Sheet;
import jxl.Workbook;

import org.almetra.config.Config;

/**
 * Insert the SNP_report document Excel Workbook into a database.
 */
public class InsertSNP
{
	/**
	 * Creates the README, VARDEF, SNPSTATS and ALL_SNPS tables and fills
	 * them from the worksheets of the same name.
	 *
	 *@param  args           path of the SNP_report workbook
	 *@exception  Exception  on database or workbook errors
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void main( String[] args ) throws Exception {
		Connection dbConn = null;
		// Without a path argument, args[0] below would throw, so usage is printed and the process
		// exits with a nonzero status before any connection is opened.
		if( args.length < 1 ) {
			System.out.println("Usage: insertSNP SNP_report");
			System.out.println("insertSNP ../data/SNP_report.xls");
			System.exit(-1);
		}
		// Loading the MySQL JDBC driver class registers it with DriverManager, which must happen
		// before getConnection so the connection string in Config.SEARCHDB_STR can be matched to a
		// driver.
		Class.forName("com.mysql.jdbc.Driver").newInstance();
		dbConn = DriverManager.getConnection( Config.SEARCHDB_STR );
		String snpReport = args[0];

		// The workbook is opened once here, and every worksheet below is read from this one
		// object.
		Workbook wbk = Workbook.getWorkbook( new File(snpReport) );

		// README gets a single TEXT column named notes; the same cat Vector is handed to
		// createTable and to every addRow call for this sheet, so one list serves both steps.
		Vector cat = new Vector();
		cat.add( new ExcelUtil("notes", "TEXT", -1, null) );
		ExcelUtil.createTable( cat, false, dbConn, "README" );
		Sheet sheet = wbk.getSheet( "README" );
		int numRows = sheet.getRows();
		// Sheet rows are indexed from 0 and the loop starts at 1, so the first row of every sheet
		// is never inserted; a sheet reporting 5 rows inserts rows 1 to 4, four records, and a
		// sheet of one row inserts nothing.
		for (int i=1; i<numRows; i++) {
			ExcelUtil.addRow( cat, sheet, i, dbConn, "README" );
		}


		// VARDEF has four TEXT columns (worksheet, variable, source and definition) and is loaded
		// exactly like README.
		cat = new Vector();
		cat.add( new ExcelUtil("worksheet",  "TEXT", -1, null) );
		cat.add( new ExcelUtil("variable",   "TEXT", -1, null) );
		cat.add( new ExcelUtil("source",     "TEXT", -1, null) );
		cat.add( new ExcelUtil("definition", "TEXT", -1, null) );
		ExcelUtil.createTable( cat, false, dbConn, "VARDEF" );
		sheet = wbk.getSheet( "VARDEF" );
		numRows = sheet.getRows();
		for (int i=1; i<numRows; i++) {
			ExcelUtil.addRow( cat, sheet, i, dbConn, "VARDEF" );
		}


		// SNPSTATS columns are mostly INT of size 50, with a CHAR strand of size 1, VARCHAR names,
		// TEXT rfproduct and notes, and multimap as INT of size 1.
		cat = new Vector();
		cat.add( new ExcelUtil("cbin", "INT", 50, null));
		cat.add( new ExcelUtil("rfname", "VARCHAR", 50, null));
		cat.add( new ExcelUtil("strand", "CHAR", 1, null));
		cat.add( new ExcelUtil("chrom", "VARCHAR", 50, null));
		cat.add( new ExcelUtil("chr", "INT", 50, null));
		cat.add( new ExcelUtil("isoforms", "INT", 50, null));
		cat.add( new ExcelUtil("txsmin", "INT", 50, null));
		cat.add( new ExcelUtil("txsmax", "INT", 50, null));
		cat.add( new ExcelUtil("maxisolen", "INT", 50, null));
		cat.add( new ExcelUtil("txslen", "INT", 50, null));
		cat.add( new ExcelUtil("multimap", "INT", 1, null));
		cat.add( new ExcelUtil("rfproduct", "TEXT", -1, null));
		cat.add( new ExcelUtil("maxisolen_pctile", "INT", 50, null));
		cat.add( new ExcelUtil("notes", "TEXT", -1,  null));
		cat.add( new ExcelUtil("dna_start", "INT", 50, null));
		cat.add( new ExcelUtil("dna_end", "INT", 50, null));
		cat.add( new ExcelUtil("cbinmin", "INT", 50, null));
		cat.add( new ExcelUtil("cbinmax", "INT", 50, null));
		cat.add( new ExcelUtil("AllKnownSNPs", "INT", 50, null));
		cat.add( new ExcelUtil("SNPstoGenotype", "INT", 50, null));
		cat.add( new ExcelUtil("protein_SNP", "INT", 50, null));
		cat.add( new ExcelUtil("coding_SNP", "INT", 50, null));
		cat.add( new ExcelUtil("promot_SNP", "INT", 50, null));
		cat.add( new ExcelUtil("conser_SNP", "INT", 50, null));
		cat.add( new ExcelUtil("regpot_SNP", "INT", 50, null));
		cat.add( new ExcelUtil("tgacbs_SNP", "INT", 50, null));

		// The ht_ columns come in gab and tag pairs, first without a suffix and then one pair for
		// each of the suffixes CEU, HCB, JPT and YRI.
		cat.add( new ExcelUtil("ht_gab", "INT", 50, null));
		cat.add( new ExcelUtil("ht_tag", "INT", 50, null));
		cat.add( new ExcelUtil("ht_gab_CEU", "INT", 50, null));
		cat.add( new ExcelUtil("ht_tag_CEU", "INT", 50, null));
		cat.add( new ExcelUtil("ht_gab_HCB", "INT", 50, null));
		cat.add( new ExcelUtil("ht_tag_HCB", "INT", 50, null));
		cat.add( new ExcelUtil("ht_gab_JPT", "INT", 50, null));
		cat.add( new ExcelUtil("ht_tag_JPT", "INT", 50, null));
		cat.add( new ExcelUtil("ht_gab_YRI", "INT", 50, null));
		cat.add( new ExcelUtil("ht_tag_YRI", "INT", 50, null));

		ExcelUtil.createTable( cat, false, dbConn, "SNPSTATS" );
		sheet = wbk.getSheet( "SNPSTATS" );
		numRows = sheet.getRows();
		for (int i=1; i<numRows; i++) {
			ExcelUtil.addRow( cat, sheet, i, dbConn, "SNPSTATS" );
		}



		// ALL_SNPS is the widest list, mixing VARCHAR identifiers, INT columns of size 1 and FLOAT
		// columns; its htSNPgab and htSNPtag columns are VARCHAR here, unlike the INT or TINYINT
		// columns of the same names in the TAMAL loaders.
		cat = new Vector();
		cat.add( new ExcelUtil("rfname",     "VARCHAR", 50, null) );
		cat.add( new ExcelUtil("chrom",      "VARCHAR", 50, null) );
		cat.add( new ExcelUtil("chr",        "INT", 50, null) );
		cat.add( new ExcelUtil("cbin",       "INT", 50, null) );
		cat.add( new ExcelUtil("snpid",      "VARCHAR", 50, null) );
		cat.add( new ExcelUtil("basepos",    "INT", 50, null) );
		cat.add( new ExcelUtil("chromEnd",   "INT", 50, null) );
		cat.add( new ExcelUtil("intron",     "INT", 1, null) );
		cat.add( new ExcelUtil("mrnautr",    "INT", 1, null) );
		cat.add( new ExcelUtil("coding",     "INT", 1, null) );
		cat.add( new ExcelUtil("synon",      "INT", 1, null) );
		cat.add( new ExcelUtil("nonsynon",   "INT", 1, null) );
		cat.add( new ExcelUtil("referenc",   "INT", 1, null) );
		cat.add( new ExcelUtil("locreg",     "INT", 1, null) );
		// The backticks are part of the name string; in MySQL, backticks quote an identifier,
		// which lets a keyword such as except serve as a column name.
		cat.add( new ExcelUtil("`except`",   "INT", 1, null) );
		cat.add( new ExcelUtil("splice",     "INT", 1, null) );
		cat.add( new ExcelUtil("dbavmaf",    "FLOAT", 50, null) );
		cat.add( new ExcelUtil("perlegen_afr","FLOAT", 50, null) );
		cat.add( new ExcelUtil("perlegen_eur","FLOAT", 50, null) );
		cat.add( new ExcelUtil("perlegen_chn","FLOAT", 50, null) );
		cat.add( new ExcelUtil("pnonsynon",  "INT", 1, null) );
		cat.add( new ExcelUtil("affymetrix_maf","FLOAT", 50, null) );
		cat.add( new ExcelUtil("rafCEU",     "FLOAT", 50, null) );
		cat.add( new ExcelUtil("rafHCB",     "FLOAT", 50, null) );
		cat.add( new ExcelUtil("rafJPT",     "FLOAT", 50, null) );
		cat.add( new ExcelUtil("rafYRI",     "FLOAT", 50, null) );
		cat.add( new ExcelUtil("validated_nonsynymous",     "INT", 1, null) );
		cat.add( new ExcelUtil("SNP_near_ligand",     "INT", 1, null) );
		cat.add( new ExcelUtil("SNP_near_domain_interface",     "INT", 1, null) );
		cat.add( new ExcelUtil("Destabilizing_SNP",     "INT", 1, null) );
		cat.add( new ExcelUtil("Destabilizing_SNP_near_ligand",     "INT", 1, null) );
		cat.add( new ExcelUtil("Destabilizing_SNP_near_interface",     "INT", 1, null) );
		cat.add( new ExcelUtil("Other_prediction",     "INT", 1, null) );
		cat.add( new ExcelUtil("dbsnps",     "INT", 1, null) );
		cat.add( new ExcelUtil("hapmap",     "INT", 1, null) );
		cat.add( new ExcelUtil("Issali",     "INT", 1, null) );
		cat.add( new ExcelUtil("transcript", "VARCHAR", 50, null) );
		cat.add( new ExcelUtil("promoter",   "INT", 1, null) );
		cat.add( new ExcelUtil("score",      "FLOAT", 1, null) );
		cat.add( new ExcelUtil("p50",        "INT", 1, null) );
		cat.add( new ExcelUtil("p75",        "INT", 1, null) );
		cat.add( new ExcelUtil("p90",        "INT", 1, null) );
		cat.add( new ExcelUtil("p95",        "INT", 1, null) );
		cat.add( new ExcelUtil("p99",        "INT", 1, null) );
		cat.add( new ExcelUtil("p100",       "INT", 1, null) );
		cat.add( new ExcelUtil("conserved",  "INT", 1, null) );
		cat.add( new ExcelUtil("sali",       "INT", 1, null) );
		cat.add( new ExcelUtil("score3x_p99","INT", 1, null) );
		cat.add( new ExcelUtil("score3x_cut","INT", 1, null) );
		cat.add( new ExcelUtil("regpot",     "INT", 1, null) );
		cat.add( new ExcelUtil("tfbs",       "INT", 1, null) );
		cat.add( new ExcelUtil("transfactor","VARCHAR", 50, null) );
		cat.add( new ExcelUtil("htSNPgab_CEU", "VARCHAR", 50, null) );
		cat.add( new ExcelUtil("htSNPgab_HCB", "VARCHAR", 50, null) );
		cat.add( new ExcelUtil("htSNPgab_JPT", "VARCHAR", 50, null) );
		cat.add( new ExcelUtil("htSNPgab_YRI", "VARCHAR", 50, null) );
		cat.add( new ExcelUtil("htSNPtag_CEU", "VARCHAR", 50, null) );
		cat.add( new ExcelUtil("htSNPtag_HCB", "VARCHAR", 50, null) );
		cat.add( new ExcelUtil("htSNPtag_JPT", "VARCHAR", 50, null) );
		cat.add( new ExcelUtil("htSNPtag_YRI", "VARCHAR", 50, null) );

		// This is the only createTable call in this file that passes true as the second argument;
		// the other three tables pass false.
		ExcelUtil.createTable( cat, true, dbConn, "ALL_SNPS" );
		sheet = wbk.getSheet( "ALL_SNPS" );
		numRows = sheet.getRows();
		for (int i=1; i<numRows; i++) {
			ExcelUtil.addRow( cat, sheet, i, dbConn, "ALL_SNPS" );
		}

		// Reached only after all four sheets have loaded, since any failure throws out of main
		// first.
		System.out.println("Done with InsertSNP");
	}
}
