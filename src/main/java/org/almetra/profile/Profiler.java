/*
 * Counts, for each search term read from a tab-separated file, the hits whose titles match article
 * titles downloaded from PubMed and the full-text hits from four journal identifiers. main first
 * pages through the E-utilities esearch and efetch services for four journals and stores every
 * lower-cased title in the static titles vector. Only then does it read the term file and start
 * one Profiler thread per term, joining each before the next, so queries and output lines run one
 * at a time in file order.
 */
package org.almetra.profile;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.oro.text.perl.Perl5Util;
import org.almetra.core.DC;
import org.almetra.core.Meta;
import org.almetra.query.NRQuery;
import org.almetra.query.QueryArgs;
import org.almetra.query.QueryResults;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
* Profiler.java
* Queries the index with search terms read from a file and prints, per term, the number of
* metadata hits whose titles appear in PubMed and the number of full-text hits.
* This should be run by the command:
* java org.almetra.profile.Profiler sample.at 1 4
* argument 1: the file containing at values. The format is:
	# at
	<author name>
	# table 1
	2061
* argument 2: 1 if to be used for plotting in octave; 0 if for text file output for other app
* argument 3: the column (tab-separated) to extract search terms from, from left to right 
*/
public class Profiler extends Thread
{
	String atStr;
	int graph;
	/**
	 * Filled once by main through setTitles and read by every thread without a null check, so it
	 * must be set before the first thread starts.
	 */
	static Vector titles;
	
    Profiler(String atStr, int graph)
    {
        this.atStr = atStr;
        this.graph = graph;
    }

    public static void setTitles(Vector t)
	{
		titles = t;
	}
    
    public void run()
    {
        try {
        	int metaCount = 0;
			int ftCount = 0;
	    	int allCount = 0;
	    	QueryResults qResults = null;
	    	QueryArgs qArgs = new QueryArgs();
	        String[] qArray = new String[DC.DCN_FT];
	        Perl5Util util = new Perl5Util();
	        //init DC-QDC metadata for the facets
	        DC.init();
	        // The first query looks for the term in the ID field and every facet field except full
	        // text and identifier, and keeps only records whose identifier mentions pubmedcentral;
	        // doQuery later turns the spaced AND and OR into && and || and lower-cases the whole
	        // string.
	        qArray[0] = "(((" + DC.dcName[DC.DC_ID].toLowerCase() + ":" + atStr + ")";
	        for (int i=1; i<DC.DCN_FT; i++) {
	        	if (i!=DC.DC_FULLTXT && i!=DC.DC_IDENTIFIER) {
	        		qArray[0] += " OR (" + DC.dcName[i].toLowerCase() + ":" + atStr + ")";
	        	}	        	
	        }
	        qArray[0] += ") AND (identifier:(\"pubmedcentral\")))";
	        qArgs.setQuery(qArray[0]);
	        qArgs.setStart(0);
	        qResults = NRQuery.doQuery(qArgs, false);
	        // getHitIDs holds only the page starting at 0, at most the QueryArgs page size, so
	        // only those first hits are checked against the titles.
	        List res = qResults.getHitIDs();
	        int size = res.size();
	        for (int i = 0; i < size; i++) {
	        	
	        	DC dc = Meta.getRecordFT(Integer.parseInt((String) res.get(i)));
	        	String titleStr = (String) dc.value.get(DC.DC_TITLE);
	        	// Newlines are removed and a trailing period added before the exact lower-cased
	        	// lookup, so "Foo\nbar" is compared as "foobar.".
	        	titleStr = util.substitute("s/\\n//g", titleStr);
	        	if (!titleStr.endsWith(".")) titleStr += ".";
	        	if (titles.contains(titleStr.toLowerCase())) {
	        		metaCount++;
	        	}
	        }
	        // The second query needs the term in the full-text field alone; its total hit count,
	        // not the page, becomes ftCount.
	        qArray[0] = "((" + DC.dcName[DC.DC_FULLTXT].toLowerCase() + ":" + atStr + ") " +
	        		"AND (identifier:(\"plantcell\" OR \"plantphysiol\" OR \"genesdev\" OR \"oupjournals\")))";
	        qArgs.setQuery(qArray[0]);
	        qArgs.setStart(0);
	        qResults = NRQuery.doQuery(qArgs, false);
	        ftCount = qResults.getAllHitCount();
	        
	        qArray[0] = "((" + DC.dcName[DC.DC_ID].toLowerCase() + ":" + atStr + ")";
	        for (int i=1; i<DC.DCN_FT; i++) {
	        	qArray[0] += " OR (" + DC.dcName[i].toLowerCase() + ":" + atStr + ")";
	        }
	        qArray[0] += ")";
	        qArgs.setQuery(qArray[0]);
	        qArgs.setStart(0);
	        qResults = NRQuery.doQuery(qArgs, false);
	        allCount = qResults.getAllHitCount();
	        
	        // With graph 0 the term leads the line, as in "\"x\",3,12"; otherwise only "3,12" is
	        // printed for plotting.
	        if (graph == 0) {
	        	System.out.println(atStr + "," + metaCount + "," + ftCount);
	        }
	        else {
	        	System.out.println(metaCount + "," + ftCount);
	        }
			
		}
        catch (Exception e) {
			// Any failure, including a non-numeric hit ID, is logged and the term gets no result
			// line, so output rows can fall out of step with the term file.
			log("Error message: " + e.getMessage());
		}
    }
    
	public static void log(String entry)
	{
		System.out.println(new Date() + ":" + entry);			
	}
		
    /**
     * args[0] is the term file, args[1] the graph flag and args[2] a comma-separated list of
     * zero-based columns; the term file is opened and args[1] parsed only after all titles are
     * downloaded.
     */
    public static void main(String[] args) throws Exception
    {
    	String atStr = "", atStrLast = "";
    	int graph = 0;
    	boolean multiCol = false;
    	Vector titles = new Vector();
    	String[] journals = new String[4];
        if (args.length<3) {
        	System.out.println("Usage: profile at-file graph column");
        	System.out.println("graph: 1 for output formatted for octave plotting; 0 for text file output");
        	System.out.println("column: number from left to right, e.g., 0,1,3 for column 0, 1, or 3 from left to right");
        	System.exit(-1);
        }
        // get the titles of these journals from PubMed
        journals[0] = "plant+cell";
        journals[1] = "plant+physiology";
        journals[2] = "genes+development";
        journals[3] = "journal+of+experimental+botany";
        int step = 200;
        for (int j = 0; j < journals.length; j++) {
        	Thread.sleep(3000); // pause between NCBI requests
        	System.out.println("Load titles for " + journals[j]);
        	// With usehistory=y, esearch keeps the result set on the server and returns its size
        	// in Count plus a WebEnv token and a QueryKey, which the efetch calls below use to
        	// page through that same set.
        	URL esearchURL = new URL("http://eutils.ncbi.nlm.nih.gov/entrez/eutils/esearch.fcgi?" +
        			"db=pubmed&term=" + journals[j] + "[ta]&usehistory=y");
        	URLConnection conn = esearchURL.openConnection();
        	InputStream is = conn.getInputStream();
        	
        	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        	// External entities and external DTD loading are turned off so parsing a response
        	// never fetches other resources.
        	dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        	dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        	dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        	DocumentBuilder db = dbf.newDocumentBuilder();
        	Document xmlDoc = db.parse(is);
        	int count = Integer.parseInt(
        			xmlDoc.getElementsByTagName("Count").item(0).getFirstChild().getNodeValue());

        	String webEnv = xmlDoc.getElementsByTagName("WebEnv").item(0).getFirstChild().getNodeValue();
        	int queryKey = Integer.parseInt(
        			xmlDoc.getElementsByTagName("QueryKey").item(0).getFirstChild().getNodeValue());
        	int retstart = 0;
        	while (retstart < count) {
        		System.out.println("retstart: " + retstart);
        		URL efetchURL = new URL("http://eutils.ncbi.nlm.nih.gov/entrez/eutils/efetch.fcgi?" +
        				"db=pubmed&WebEnv=" + webEnv + "&query_key=" + queryKey +
        				"&retstart=" + retstart + "&retmax=" + step + "&retmode=xml");
        		// step drops after the URL is built, so this request still asks for a full step
        		// and later ones for one record each. With count 450 the requests start at 0, 200
        		// and 400 with retmax 200, then at 401 through 449 with retmax 1.
        		if (retstart + step > count && step > 1) step = 1;
        		conn = efetchURL.openConnection();
        		is = conn.getInputStream();
        		
        		dbf = DocumentBuilderFactory.newInstance();
        		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        		db = dbf.newDocumentBuilder();
        		xmlDoc = db.parse(is);
        		
        		NodeList titleNodeList = xmlDoc.getElementsByTagName("ArticleTitle");
        		int numTitle = titleNodeList.getLength();
        		for (int i = 0; i < numTitle; i++) {
        			Node titleNode = titleNodeList.item(i);
        			if (titleNode != null) {
        				if (titleNode.hasChildNodes()) {
        					// The whole text, markup such as <i> included, lower-cased to match the
        					// lookup in run.
        					String temp = titleNode.getTextContent();
        					titles.add(temp.toLowerCase());
        				}
        			}
        		}
        		retstart += step;
        	}
        }
        setTitles(titles);
       
        System.out.println("Read at file");
    
        BufferedReader atIn = new BufferedReader(new FileReader(args[0])); // at file
        
        graph = Integer.parseInt(args[1]);
        while ((atStr = atIn.readLine()) != null) {
        	if (atStr.startsWith("#")) continue; // skip comment line
        	// The column list is re-read for each line. With columns "0,2" the line "a\tb\tc"
        	// gives ("a" OR "c"); column "1" alone gives "b" in quotes, without parentheses.
        	StringTokenizer stCol = new StringTokenizer(args[2], ",");
            // An empty column list stops reading the whole file, not just this line.
            if (!stCol.hasMoreTokens()) {
            	System.out.println("bad column specification");
            	break;
            }
            int col = Integer.parseInt(stCol.nextToken());
            StringTokenizer st = new StringTokenizer(atStr, "\t");
            atStr = "";
        	int i = 0;
        	while (st.hasMoreTokens()) { //extract token
        		String temp = st.nextToken();
        		if (i == col) { //get the token to be included in the query
        			atStr += "\"" + temp + "\"";
        			if (!stCol.hasMoreTokens()) break;
                		multiCol = true;
        			col = Integer.parseInt(stCol.nextToken());
        			atStr += " OR ";
        		}
        		i++;
        	}
        	if (multiCol) atStr = "(" + atStr + ")";
        	// Only a repeat of the immediately preceding term is skipped; the same term on
        	// non-adjacent lines is queried again.
        	if (atStr.equals(atStrLast)) continue; //skip duplicate queries
        	Profiler pf = new Profiler(atStr, graph);
        	pf.start();
        	pf.join();
        	atStrLast = atStr;
        } 
        System.out.println("Done with profiling!");
    }
}
