/*
 * Loads two spreadsheets into MySQL tables. Rows of the GENEDATA sheet in the first file go into
 * genedata, and rows of the PICKSNPS sheet in the second file go into picksnps. The first row of
 * each sheet is skipped as a header. Each row's cells are read by fixed column position and bound
 * to a prepared INSERT, so the column order in the sheets must match the parameter order in the
 * statements.
 */
package org.almetra.snp;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;

import org.almetra.config.Config;

/**
* Insert gene data (xls files) into database
*/
public class InsertGene
{
/**
 * Takes args[0] as the gene data workbook path and args[1] as the SNP workbook path; with fewer
 * than two arguments it prints usage and exits with status -1.
 */
public static void main(String[] args) throws Exception
{
	// variables	
	Connection dbConn = null;		
	
	// check input parameters
	if(args.length < 2)
	{
		System.out.println("Usage: insertGene genedata picksnps");
		System.out.println("e.g., insertGene ../data/genedata.xls picksnps.xls");
		System.exit(-1);
	}
	
	// connect to database
	Class.forName("com.mysql.jdbc.Driver").newInstance();
	dbConn = DriverManager.getConnection(Config.SEARCHDB_STR);
	// Seven parameters, one for each GENEDATA column 0 to 6.
	PreparedStatement geneStmt = dbConn.prepareStatement("insert into genedata (rfname, strand, chrom, isoform, txsmin, txsmax, txslen) values (?,?,?,?,?,?,?)");
	// Sixteen parameters, one for each PICKSNPS column 0 to 15.
	PreparedStatement snpStmt = dbConn.prepareStatement("insert into picksnps (name, snpid, chrom, position, coding, synon, nonsynon, splice, hapmap, dbsnps, haptag_SNP, nonzero, coding_SNP, promot_SNP, conser_SNP, SNPset1) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
	
	// read it
	String genedata = args[0];
	String picksnps = args[1];
		
	// insert into genedata, skipping the header row
	Workbook wbk = Workbook.getWorkbook(new File(genedata));	
	Sheet sheet = wbk.getSheet("GENEDATA");
	int rowIdx = 0;
	int numRows = sheet.getRows();
	// Starts at row 1 because row 0 holds headers; getRows counts the header row too.
	for(rowIdx = 1; rowIdx < numRows; rowIdx++)
	{
		Cell cell = sheet.getCell(0,rowIdx);
		String rfname = cell.getContents();
		cell = sheet.getCell(1,rowIdx);
		String strand = cell.getContents();
		cell = sheet.getCell(2,rowIdx);
		String chrom = cell.getContents();
		cell = sheet.getCell(3,rowIdx);
		// Columns 3 to 6 must hold plain integers; an empty cell or "1,000" throws
		// NumberFormatException and stops the run. Rows already inserted stay in the table unless
		// the connection has auto-commit turned off.
		int isoform = Integer.parseInt(cell.getContents());
		cell = sheet.getCell(4,rowIdx);
		int txsmin = Integer.parseInt(cell.getContents());
		cell = sheet.getCell(5,rowIdx);
		int txsmax = Integer.parseInt(cell.getContents());
		cell = sheet.getCell(6,rowIdx);
		int txslen = Integer.parseInt(cell.getContents());

		geneStmt.setString(1, rfname);
		geneStmt.setString(2, strand);
		geneStmt.setString(3, chrom);
		geneStmt.setInt(4, isoform);
		geneStmt.setInt(5, txsmin);
		geneStmt.setInt(6, txsmax);
		geneStmt.setInt(7, txslen);
		geneStmt.executeUpdate();
	}	
	
	// insert picksnps into picksnps, skipping the header row
	wbk.close();
	wbk = Workbook.getWorkbook(new File(picksnps));
	sheet = wbk.getSheet("PICKSNPS");	
	numRows = sheet.getRows();
	for(rowIdx = 1; rowIdx < numRows; rowIdx++)
	{
		Cell cell = sheet.getCell(0,rowIdx);
		String name = cell.getContents();
		cell = sheet.getCell(1,rowIdx);
		String snpid = cell.getContents();
		cell = sheet.getCell(2,rowIdx);
		String chrom = cell.getContents();
		cell = sheet.getCell(3,rowIdx);
		// Only column 3, the position, is parsed as an integer; the other 15 SNP columns are
		// stored as raw text.
		int position = Integer.parseInt(cell.getContents());
		cell = sheet.getCell(4,rowIdx);
		String coding = cell.getContents();
		cell = sheet.getCell(5,rowIdx);
		String synon = cell.getContents();
		cell = sheet.getCell(6,rowIdx);
		String nonsynon = cell.getContents();
		cell = sheet.getCell(7,rowIdx);
		String splice = cell.getContents();
		cell = sheet.getCell(8,rowIdx);
		String hapmap = cell.getContents();
		cell = sheet.getCell(9,rowIdx);
		String dbsnps = cell.getContents();
		cell = sheet.getCell(10,rowIdx);
		String haptag_SNP = cell.getContents();
		cell = sheet.getCell(11,rowIdx);
		String nonzero = cell.getContents();
		cell = sheet.getCell(12,rowIdx);
		String coding_SNP = cell.getContents();
		cell = sheet.getCell(13,rowIdx);
		String promot_SNP = cell.getContents();
		cell = sheet.getCell(14,rowIdx);
		String conser_SNP = cell.getContents();
		cell = sheet.getCell(15,rowIdx);
		String SNPset1 = cell.getContents();

		snpStmt.setString(1, name);
		snpStmt.setString(2, snpid);
		snpStmt.setString(3, chrom);
		snpStmt.setInt(4, position);
		snpStmt.setString(5, coding);
		snpStmt.setString(6, synon);
		snpStmt.setString(7, nonsynon);
		snpStmt.setString(8, splice);
		snpStmt.setString(9, hapmap);
		snpStmt.setString(10, dbsnps);
		snpStmt.setString(11, haptag_SNP);
		snpStmt.setString(12, nonzero);
		snpStmt.setString(13, coding_SNP);
		snpStmt.setString(14, promot_SNP);
		snpStmt.setString(15, conser_SNP);
		snpStmt.setString(16, SNPset1);
		snpStmt.executeUpdate();
	}

	wbk.close();
	// Closing the connection also releases the two prepared statements created from it.
	dbConn.close();
	System.out.println("Done with InsertGene");
}
}
