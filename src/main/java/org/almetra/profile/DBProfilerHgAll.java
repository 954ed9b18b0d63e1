/*
 * For each distinct geneSymbol in kgXref, main builds a quoted OR expression of the symbol and
 * every distinct kgID, mRNA, spID, spDisplayID, refseq and protAcc value in its rows, plus a
 * Vector of the bare terms. It then runs one thread on them and joins it before the next gene. run
 * queries NRQuery three times: metadata fields without full text and identifier, the full-text
 * field alone, and all fields. For the first two it fetches each hit's record with
 * Meta.getRecordFT, counts term occurrences, and prints one comma-separated line per gene.
 */
package org.almetra.profile;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.apache.oro.text.perl.Perl5Util;
import org.almetra.config.Config;
import org.almetra.core.DC;
import org.almetra.core.Meta;
import org.almetra.query.NRQuery;
import org.almetra.query.QueryArgs;
import org.almetra.query.QueryResults;

public class DBProfilerHgAll extends Thread{
	/**
	 * Parenthesized OR expression of quoted terms, used as the value of every field clause, e.g.
	 * ("X" OR "k1").
	 */
	String atStr;
	/**
	 * The same terms unquoted, matched literally and case-insensitively against record text.
	 */
	Vector atVec;
	/**
	 * 0 makes the output line start with atStr; any other value leaves it off.
	 */
	int graph;
	
	DBProfilerHgAll (String atStr, Vector atVec, int graph){
		this.atStr = atStr;
		this.atVec = atVec;
		this.graph = graph;
	}
	
	public void run (){
		try{
			int metaCount = 0;
			int ftCount = 0;
			int allCount = 0;
			QueryResults qResults = null;
			QueryArgs qArgs = new QueryArgs();
			String [] qArray = new String[DC.DCN_FT];
			Perl5Util p5u = new Perl5Util();
			
			
			DC.init();
			
			// Compute # of matched records in metadata (not include FullText and identifier)
			qArray[0] = "((" + DC.dcName[DC.DC_ID].toLowerCase() + ":" + atStr + ")";
			// Each clause has the form (name:atStr), with name the lower-cased DC.dcName entry;
			// full text and identifier are left out so this count covers metadata only.
			for (int i=1; i<DC.DCN_FT; i++) {
				if (i == DC.DC_FULLTXT)
					continue;
				if (i == DC.DC_IDENTIFIER)
					continue;
				qArray[0] += " OR ("  + DC.dcName[i].toLowerCase() + ":" + atStr + ")";
			}
			qArray[0] += ")";
			qArgs.setQuery(qArray[0]);
			qArgs.setStart(0);
			qResults = NRQuery.doQuery(qArgs, true);

			List res = qResults.getAllHitIDs();
			metaCount = res.size();
		
			// Compute # of instances in metadata (not include FullText)
			int i=0;
			int metaInstCount= 0;
			for(; i<metaCount; i++){
				int size = atVec.size();
				DC dc = Meta.getRecordFT(Integer.parseInt((String) res.get(i)));
				
				// Counts in every field from index 1 below DCN_FT except full text and DC_MESH.
				for(int j=1; j<DC.DCN_FT; j++){
					if(j == DC.DC_FULLTXT)
						continue;
					if(j == DC.DC_MESH)
						continue;
					String field = (String)dc.value.get(j);
					if(field != null && field.length()!=0){
						field = field.toLowerCase();
						// indexOf restarts one past the last hit, so overlapping matches all
						// count: term "aa" in "aaaa" adds 3.
						for (int k=0; k<size; k++){
							int m=-1;
							String at = ((String)atVec.elementAt(k)).toLowerCase();
							while((m=field.indexOf(at, m+1))!=-1)
								metaInstCount++;
						}
					}
				}
			}
			
			// Compute # of matched records and # of instances in FullText
			qArray[0] = "(" + DC.dcName[DC.DC_FULLTXT].toLowerCase() + ":" + atStr + ")";
			qArgs.setQuery(qArray[0]);
			qArgs.setStart(0);
			qResults = NRQuery.doQuery(qArgs, true);
			res = qResults.getAllHitIDs();
			ftCount = res.size();
			i=0;
			int ftInstCount =0;
			for(; i<ftCount; i++){
				int size = atVec.size();
				DC dc = Meta.getRecordFT(Integer.parseInt((String) res.get(i)));
				
				for(int j=1; j<DC.DCN_FT; j++){
					// Only the DC_FULLTXT index passes, so this loop reads the full-text field
					// alone.
					if(j != DC.DC_FULLTXT)
						continue;
					String field = (String)dc.value.get(j);
					if(field != null && field.length()!=0){
						field = field.toLowerCase();
						for (int k=0; k<size; k++){
							int m=-1;
							String at = ((String)atVec.elementAt(k)).toLowerCase();
							while((m=field.indexOf(at, m+1))!=-1)
								ftInstCount++;
						}
					}
				}
			}
			
			// Compute # of matched records in
			// Metadata + FullText (or)
			qArray[0] = "((" + DC.dcName[DC.DC_ID].toLowerCase() + ":" + atStr + ")";
			for (i=1; i<DC.DCN_FT; i++) {
				qArray[0] += " OR ("  + DC.dcName[i].toLowerCase() + ":" + atStr + ")";
			}
			qArray[0] += ")";
			qArgs.setQuery(qArray[0]);
			qArgs.setStart(0);
			qResults = NRQuery.doQuery(qArgs, false);
			allCount = qResults.getHitCount();
		
			// Example with graph 0: ("X" OR "k1"),4,2,9,5 is atStr, metadata records, full-text
			// records, metadata occurrences, full-text occurrences.
			if (graph == 0)
				System.out.println(atStr + "," + metaCount + "," + ftCount + "," + metaInstCount + "," + ftInstCount);
			else
				System.out.println(metaCount + "," + ftCount + "," + metaInstCount + "," + ftInstCount);
		}
		catch(Exception e){
			// A failure ends only this gene's thread with no output line; main joins it and moves
			// on.
			log("Error message: " + e.getMessage());
		}
	}
	
   /**
   * Log a single entry
   */
  public static void log (String entry) {
    System.out.println(new Date() + ":" + entry);
  }
  
	public static void main(String[] args) throws Exception {
		int graph = 0;
		Connection dbConn = null;
		if(args.length<1){
			System.out.println("Usage: dbprofilehg graph");			
			System.out.println("graph: 1 for output formatted for octave plotting; 0 for text file output");
			System.exit(-1);
		}
		graph = Integer.parseInt(args[0]);
		Class.forName("com.mysql.jdbc.Driver").newInstance();
		dbConn = DriverManager.getConnection(Config.SEARCHDB_STR);
		Statement stmt = dbConn.createStatement();		
		Vector geneVec = new Vector();
		
		ResultSet rs = stmt.executeQuery("select geneSymbol from kgXref;");
		
		if(!rs.next()){
			log("No gene in database");
			System.exit(-1);
		}
		
		// do-while because the emptiness check already moved to the first row; contains drops
		// repeated symbols.
		do {
			String temp = rs.getString("geneSymbol");
			if(!geneVec.contains(temp))
				geneVec.add(temp);
		} while (rs.next());
		
		Vector atVec = new Vector();
		int size = geneVec.size();
		
		for(int i=0; i<size; i++){
			String temp = (String)geneVec.elementAt(i);
			// Single quotes become spaces before the symbol enters the SQL literal, so the
			// searched and counted term changes too: O'X becomes O X.
			temp = temp.replace('\'', ' ');
	
			rs = stmt.executeQuery("select * from kgXref where geneSymbol='" + temp + "';");
			if (rs.next()){
				// Rewinds so the loop below also reads the first row that rs.next() just consumed.
				rs.beforeFirst();
				atVec.clear();
				
				// The symbol is always the first term; later values are appended only if not yet
				// in atVec, so a value repeated across rows or columns appears once.
				String atStr = "\"" + temp + "\"";
				atVec.add(temp);
				while(rs.next()){
					
					temp = rs.getString("kgID");
					if(!atVec.contains(temp)){
						atStr += " OR ";
						atStr += "\"" + temp + "\"";
						atVec.add(temp);
					}
					
					temp = rs.getString("mRNA");
					if(!atVec.contains(temp)){
						atStr += " OR ";
						atStr += "\"" + temp + "\"";
						atVec.add(temp);
					}
					
					temp = rs.getString("spID");
					if(!atVec.contains(temp)){
						atStr += " OR ";
						atStr += "\"" + temp + "\"";
						atVec.add(temp);
					}
					
					temp = rs.getString("spDisplayID");
					if(!atVec.contains(temp)){
						atStr += " OR ";
						atStr += "\"" + temp + "\"";
						atVec.add(temp);
					}
					
					temp = rs.getString("refseq");
					if(!atVec.contains(temp)){
						atStr += " OR ";
						atStr += "\"" + temp + "\"";
						atVec.add(temp);
					}
					
					temp = rs.getString("protAcc");
					if(!atVec.contains(temp)){
						atStr += " OR ";
						atStr += "\"" + temp + "\"";
						atVec.add(temp);
					}
				}
				atStr = "(" + atStr + ")";
				DBProfilerHgAll pf ;
				pf = new DBProfilerHgAll(atStr, atVec, graph);
				pf.start();
				// join runs genes one at a time and lets the next iteration clear atVec only after
				// this thread has finished reading it.
				pf.join();
			}
		}
		
		log("Done with profiling!");
	}

}
