/*
 * Takes the second whitespace-separated token of each line in args[0] as a gene and skips it when
 * it equals the previous line's gene. For each gene, it runs one boolean MATCH over title,
 * description and fulltxt on pdf identifiers and prints gene: ftCnt,anyCnt. count returns nothing
 * and leaves its results in the static counters, so main must print them right after each call,
 * before the next call overwrites them.
 */
package org.almetra.profile;

import java.io.BufferedReader;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;

import org.almetra.config.Config;

public class DBProfilerPg extends Thread{
	/**
	 * Rows whose title and description both lack the gene; reset at the start of every count call.
	 */
	private static int ftCnt; 
	private static int anyCnt;
	
	DBProfilerPg (){
	}
	
	/**
	 * Counts all rows and the rows whose title and description do not contain the gene.
	 * @param rs	result set
	 * @param gene	gene name
	 * @throws Exception
	 */
	public static void count(ResultSet rs, String gene)
		throws Exception {
		gene = gene.toLowerCase();
		ftCnt = 0;
		anyCnt = 0;
		rs.beforeFirst();

		while (rs.next()) {
			// Positions 2 and 3 are title and description by the SELECT column order.
			String title = rs.getString(2).toLowerCase();
			String description = rs.getString(3).toLowerCase();
			if (title.indexOf(gene) == -1 && description.indexOf(gene) == -1)
				ftCnt++;

			anyCnt++;
		}
	}

  /**
   * Log a single entry
   */
  public static void log (String entry) {
	System.out.println(new Date() + ":" + entry);
  }
  
	public static void main(String[] args) throws Exception {
		Connection dbConn = null;
		String lastGene = null;
		ArrayList genes = new ArrayList();
		
		if(args.length < 1){
			System.out.println("Usage: dbProfilePg gene_file");
			System.exit(-1);
		}
		System.out.println("Building a list of genes...");
		BufferedReader gIn = new BufferedReader(new FileReader(args[0]));
		String gene;
		while( (gene = gIn.readLine()) != null){
			StringTokenizer st = new StringTokenizer(gene);
			// The first token is discarded; a line with fewer than two tokens throws
			// NoSuchElementException and stops the program.
			st.nextToken();
			gene = st.nextToken();
			// Only adjacent repeats are dropped: genes A, A, B, A become A, B, A.
			if (gene.equals(lastGene)) continue;
			genes.add(gene);
			lastGene = gene;
		}
		
		Class.forName("com.mysql.jdbc.Driver").newInstance();
		dbConn = DriverManager.getConnection(Config.SEARCHDB_STR);
		Statement stmt = dbConn.createStatement();		
		System.out.println("Processing " + genes.size() + " genes...");
		
		for(int i=0; i< genes.size(); i++){
			gene = (String)genes.get(i);
			// escape the gene for use inside an SQL string literal
			String escaped = gene.replace("\\", "\\\\").replace("'", "\\'");
			String sql = "SELECT id, title, description FROM metadata WHERE";
			sql += " MATCH (";
			sql += "title, description, fulltxt";
			sql += ") AGAINST ('+" + escaped;
			sql += "' IN BOOLEAN MODE)";
			sql += " AND identifier REGEXP 'pdf'";
			ResultSet rs = stmt.executeQuery(sql);
			count(rs, gene);
			System.out.println(gene + ": " + ftCnt + "," + anyCnt);
		}

		System.out.println("Finished!");
	}

}
