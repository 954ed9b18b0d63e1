/*
 * Reads one gene per line from the file in args[0] and, for each, runs four MySQL boolean-mode
 * MATCH queries on metadata rows whose identifier contains pdf. The queries cover fulltxt alone
 * and title, description and fulltxt together, each with and without also requiring schizophrenia.
 * count tallies each result set and main prints gene: ftCnt1,anyCnt1,ftCnt2,anyCnt2. The class
 * extends Thread, but main never starts one.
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

import org.almetra.config.Config;

/**
 * Profiles genes with MySQL boolean full-text queries.
 */
public class DBProfilerHgReview extends Thread{
	
	DBProfilerHgReview (){
	}
	
	/**
	 * Counts the rows of a result set.
	 * @param rs	result set
	 * @param gene	gene name
	 * @param ftOnly	only count rows whose title and description do not contain the gene
	 * @return number of counted rows
	 * @throws Exception
	 */
	public static int count(ResultSet rs, String gene, boolean ftOnly)
		throws Exception {
		// Gene and fields are lower-cased, so the containment test is case-insensitive and by
		// substring: gene ab matches title Tabs.
		gene = gene.toLowerCase();
		int cnt = 0;
		// Rewinding lets count accept a result set whose cursor has already moved.
		rs.beforeFirst();

		while (rs.next()) {
			if(ftOnly){
				String title = rs.getString("title").toLowerCase();
				String description = rs.getString("description").toLowerCase();
				if (title.indexOf(gene) != -1 || description.indexOf(gene) != -1);
				else
					cnt++;
			}
			else
				cnt++;
		}
		return cnt;
	}

  /**
   * Log a single entry
   */
  public static void log (String entry) {
    System.out.println(new Date() + ":" + entry);
  }
  
	public static void main(String[] args) throws Exception {
		Connection dbConn = null;
		ArrayList genes = new ArrayList();
		
		if(args.length < 1){
			System.out.println("Usage: dbProfileHgReview gene_file");
			System.exit(-1);
		}
		
		BufferedReader gIn = new BufferedReader(new FileReader(args[0]));
		String gene;
		while( (gene = gIn.readLine()) != null){
			genes.add(gene);
		}
		gIn.close();
		
		Class.forName("com.mysql.jdbc.Driver").newInstance();
		dbConn = DriverManager.getConnection(Config.SEARCHDB_STR);
		Statement stmt = dbConn.createStatement();		
		String sql;
		
		for(int i=0; i< genes.size(); i++){
			gene = (String)genes.get(i);
			// escape the gene for use inside an SQL string literal
			String escaped = gene.replace("\\", "\\\\").replace("'", "\\'");
			sql = "SELECT id, title, description FROM metadata WHERE";
			sql += " MATCH (";
			sql += "fulltxt";
			// The + prefix makes the term required, so gene TP53 yields AGAINST ('+TP53
			// +schizophrenia' IN BOOLEAN MODE).
			sql += ") AGAINST ('+" + escaped;
			sql += " +schizophrenia";
			sql += "' IN BOOLEAN MODE)";
			sql += " AND identifier REGEXP 'pdf'";
			ResultSet rs = stmt.executeQuery(sql);
			// Rows found in fulltxt whose title and description lack the gene, i.e. mentions only
			// in the body.
			int ftCnt1 = count(rs, gene, true);
			
			sql = "SELECT id, title, description FROM metadata WHERE";
			sql += " MATCH (";
			sql += "title, description, fulltxt";
			sql += ") AGAINST ('+" + escaped;
			sql += " +schizophrenia";
			sql += "' IN BOOLEAN MODE)";
			sql += " AND identifier REGEXP 'pdf'";
			rs = stmt.executeQuery(sql);
			// Every row matching any of the three columns.
			int anyCnt1 = count(rs, gene, false);
			
			sql = "SELECT id, title, description FROM metadata WHERE";
			sql += " MATCH (";
			sql += "fulltxt";
			sql += ") AGAINST ('+" + escaped;
			sql += "' IN BOOLEAN MODE)";
			sql += " AND identifier REGEXP 'pdf'";
			rs = stmt.executeQuery(sql);
			int ftCnt2 = count(rs, gene, true);			
			
			sql = "SELECT id, title, description FROM metadata WHERE";
			sql += " MATCH (";
			sql += "title, description, fulltxt";
			sql += ") AGAINST ('+" + escaped;
			sql += "' IN BOOLEAN MODE)";
			sql += " AND identifier REGEXP 'pdf'";
			rs = stmt.executeQuery(sql);
			int anyCnt2 = count(rs, gene, false);
			
			// The two counts with schizophrenia come first, then the two without it.
			System.out.println(gene + ": " + ftCnt1 + "," + anyCnt1 + "," + ftCnt2 + "," + anyCnt2);
		}

		System.out.println("Done with profiling!");
	}

}
