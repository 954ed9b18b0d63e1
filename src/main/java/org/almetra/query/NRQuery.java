package org.almetra.query;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryParser.MultiFieldQueryParser;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Searcher;
import org.apache.oro.text.perl.Perl5Util;
import org.almetra.config.Config;
import org.almetra.index.NRAnalyzer;

public class NRQuery {


    /**
     * Shared searcher, opened again only when the index's last-modified time changes.
     */
    private static Searcher searcher = null;
    private static long lastModified = 0;
    private static Logger log = Logger.getLogger(NRQuery.class);
    
    /**
	   * 
	   * Access the index. 
	   

	@param args the query arguments
	@param useCluster whether to also collect the IDs of all hits

	@return the query results
	@exception IOException problems searching the index
	 */   
	public static QueryResults doQuery(QueryArgs args, boolean useCluster) throws IOException {

	    // The query string goes through three rewrites before parsing. A parse error or a
	    // NumberFormatException is swallowed: the result then has a hit count of 0 and empty ID
	    // lists. An IOException propagates to the caller.
	    String querystring = args.getQuery();
	    
            QueryResults qr = new QueryResults();
	    List hitIDs = new ArrayList();
	    List allHitIDs = new ArrayList();
	    int start = args.getStart();
	    int pageSize = args.getPageSize();
	    qr.setHitIDs(hitIDs);
	    qr.setAllHitIDs(allHitIDs);
 	    qr.setStart(start);
 	    qr.setPageSize(pageSize);
            
	    //Automatic filtering of query string
	    querystring = checkEmptyQuery (querystring);
	    // Must run after checkEmptyQuery. It lower-cases the whole string, including field names
	    // and quoted terms.
	    querystring = workAroundLuceneBug(querystring);
	    querystring = stripAsterisk(querystring);
	    
	    try {
		Searcher searcher = getSearcher(Config.INDEX_DIRECTORY);


		log.debug("jdoe: querystring is "+querystring);
		QueryParser qp = new MultiFieldQueryParser ("default", new NRAnalyzer());
		Query myquery = qp.parse(querystring);
		Hits hits = searcher.search(myquery);
		int hitCount = hits.length();
		qr.setHitCount(hitCount);

		// process the current page
		if (start < hitCount) {
 		    int hitsRemaining = hitCount - start;
 		    int hitsToProcess = hitsRemaining < pageSize ? hitsRemaining : pageSize;
 		    int end = start + hitsToProcess;
		    for (int i = start; i < end; i++) {
			Document doc = hits.doc(i);
			String idStr = doc.get("Id");
			hitIDs.add(idStr);
			
		    }
		}
		// hitCount becomes the number of IDs on this page. The full total is kept in allHitCount.
		qr.setHitCount(hitIDs.size());
		
		// store all documents
		if (useCluster == true) {
			// Collects every hit's ID, so the cost grows with the size of the result.
			for (int i = 0; i < hitCount; i++) {
				Document doc = hits.doc(i);
				String idStr = doc.get("Id");
				allHitIDs.add(idStr);
				
			}		
		}
		qr.setAllHitCount(hitCount);
	    } catch (NumberFormatException e) {
		// number can't be parsed so return no hits
	    } catch (ParseException e) {
		log.warn("Lucene Parse Exception "+e.getMessage());

	    }
	    
	    return qr;
	}
	
 	static String checkEmptyQuery (String myquery) {
	    // myquery must not be null.
	    if (myquery.equals (""))
		// search on a term that matches nothing
		myquery = "empty_query_string";
	    return myquery;
	}
 
	
	
	static String workAroundLuceneBug (String myquery) {
		// Lucene doesn't work with 'and' or 'AND',
		// but we can manually set them to && right here
		Perl5Util util = new Perl5Util();
		// Operators are replaced only when surrounded by single spaces, e.g. "a AND b" becomes "a
		// && b".
		myquery = util.substitute("s/ AND / && /g", myquery);
		myquery = util.substitute("s/ OR / || /g", myquery);
		myquery = util.substitute("s/ NOT / ! /g", myquery);
		myquery = myquery.toLowerCase();

		// Lucene is case sensitive, and expects "TO" to be uppercase
		// in a range query
		myquery = util.substitute("s/ to / TO /g", myquery);
		return myquery;
	}
 
	static String stripHandles (String myquery) {
		// remove handle prefixes entered with the query, which Lucene can't parse
		Perl5Util util = new Perl5Util();
		myquery = util.substitute("s|^(\\s+)?http://hdl\\.handle\\.net/||", myquery);
		myquery = util.substitute("s|^(\\s+)?hdl:||", myquery);
		return myquery;
	}

    /**
     * Each substitution has no g flag, so only the first match is replaced, e.g. "a *b *c" becomes
     * "a b *c".
     */
    static String stripAsterisk (String myquery) {
	Perl5Util util = new Perl5Util();
	// remove asterisked word at beginning of SimpleSearch
	myquery = util.substitute("s/^\\*//", myquery);
	// remove asterisked words (not when used as wildcards in middle of word)
	myquery = util.substitute("s| \\*| |", myquery);
	// handles the author:(*term* case
	myquery = util.substitute("s|\\(\\*|\\(|", myquery);	
	// handles the case of :*pho
	myquery = util.substitute("s|:\\*|:|", myquery);	
	return myquery;
    }

    public static void doCMDLineQuery(String query) {
	System.out.println ("Command line query: " + query);
	System.out.println ("Only reporting default-sized results list");

	try {	    
	    QueryArgs args = new QueryArgs ();
	    args.setQuery(query);
	    QueryResults results = NRQuery.doQuery(args, false);
	    Iterator i = results.getHitIDs().iterator();
	    while (i.hasNext()) {
		String thisID = (String)i.next();
		System.out.println ("Records:\t" + thisID);
	    }
	} catch (Exception e) {
	    System.out.println ("Exception caught: " + e);
	}
    }
    
    public static void main(String[] argv) {	
	NRQuery nrquery = new NRQuery();

	if (argv.length > 0) {
	    nrquery.doCMDLineQuery (argv[0]);
	}
    }

    /**
     * Synchronized so concurrent callers share one searcher. The index is opened again, and the
     * previous searcher closed, whenever its timestamp differs from the cached one.
     */
    private static synchronized Searcher getSearcher(String indexDir) throws IOException {
	if (lastModified != IndexReader.lastModified(indexDir)) {
	    lastModified = IndexReader.lastModified(indexDir);
	    if (searcher != null) searcher.close();
	    searcher = new IndexSearcher(indexDir);
	}
	return searcher;
    }
}
