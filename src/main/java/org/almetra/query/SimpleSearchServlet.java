/*
 * Builds a query from the request through QueryArgs.buildQuery, runs it with NRQuery.doQuery or
 * reuses results held in the session, and can narrow both the page and the full hit list to one
 * cluster produced by Meta.meshView. It then works out page-navigation numbers and forwards them
 * as request attributes to /search/results.jsp. Clustering state (cutoff, offset, history of
 * visited clusters) arrives as request parameters and is handed back as attributes for the next
 * request.
 */
package org.almetra.query;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.lucene.queryParser.TokenMgrError;
import org.almetra.core.DC;
import org.almetra.core.Meta;

public class SimpleSearchServlet extends HttpServlet {

    private static Logger log = Logger.getLogger(SimpleSearchServlet.class);
    
    /**
     * Handles a call to produce search results page.
     *
     * Request parameters:
     *  simplesearch=[a querystring] - querystring or strings to search on
     *  advanced=[true | false]
     *  start=[index of first hit to display]
     *  number, view
     *
     * Clustering parameters:
     *  useCluster, cluster, stateful, referredPage,
     *  numlevel, cutoff, offset, firstState, history
     *
     * Further query fields are read by QueryArgs.buildQuery.
     */
     
    public void doPost (HttpServletRequest request,
			HttpServletResponse response)
	throws ServletException, IOException {
        
	//init DC-QDC metadata for the facets
	DC.init();

        //connect to the database
        Meta.getConnected();

	// Stays null if the search throws one of the caught errors; that case becomes an empty result
	// further down.
	QueryResults qResults = null;
	QueryArgs qArgs = new QueryArgs();
        String [] qArray = new String[DC.DCN_FT];

	String simplequery = request.getParameter("simplesearch");
	String tmp = request.getParameter("start");
	int start = 0;

	String useCluster = request.getParameter("useCluster");
	String cluster = request.getParameter("cluster");
	String stateful = request.getParameter("stateful");
	String referredPage = request.getParameter("referredPage");
	String firstState = request.getParameter("firstState");
	String history = request.getParameter("history");
	int numLevel = 0;
	int offset = 0;
	int cutoff = -15;

	if (simplequery == null) {
	    simplequery = "";
	}
	
	// A non-numeric start throws NumberFormatException out of doPost; a negative one is clamped to
	// 0 below.
	if (tmp != null && !tmp.equals("")) {
	    start = (new Integer(tmp)).intValue();
	}

	if (start < 0) {
		start = 0;
	}
	
	String advanced = request.getParameter("advanced");

	if (advanced == null) {
	    advanced = "false";
	}

	int number=start;			
	tmp = request.getParameter("number");
	if (tmp != null && !tmp.equals(""))
	    number = (new Integer(tmp)).intValue();

	if (number < -1) number = 0;

	// Default viewing option 1
	int view = 1;
        tmp = request.getParameter("view");
        if (tmp != null && !tmp.equals(""))
            view = (new Integer(tmp)).intValue();

	// view defaults to 1 and values below -1 become 3; -1 and 0 pass through.
	if (view < -1) view = 3;

        // Element 0 is the query string; the whole array goes to the page as "query".
        qArray = qArgs.buildQuery (request, advanced, simplequery);
	
	qArgs.setQuery(qArray[0]);
	qArgs.setStart(start);

	try {
		Calendar prev = Calendar.getInstance();
		if (useCluster!=null && useCluster.equals("true"))
		{
			// Session results are reused only when clustering is on, the request comes from the
			// results page, a cluster is named and stateful is "yes"; otherwise the index is
			// searched again, collecting all hit IDs when clustering is on. referredPage must be
			// non-null whenever useCluster is "true".
			if (referredPage.equals("results") && cluster!=null && !cluster.equals("null") && !cluster.equals("") && stateful!=null && stateful.equals("yes")) 
			{
				// reuse the results stored in the session
				HttpSession session = request.getSession (true);
				qResults = (QueryResults)session.getValue("queryresults");
			}
			else
				qResults = NRQuery.doQuery(qArgs, true);
		}
		else
			qResults = NRQuery.doQuery(qArgs, false);
		Calendar cur = Calendar.getInstance();
		long elapsed = cur.getTimeInMillis()-prev.getTimeInMillis();
		log.debug("time elapsed (ms) for index access: " + elapsed);
		if (useCluster==null) log.debug("useCluster is null");
		if (useCluster!=null && useCluster.equals("true") && referredPage.equals("results"))
		{			
			// numlevel, cutoff and offset are required here, since a missing or non-numeric value
			// throws NumberFormatException. Clustering uses cutoff plus offset, so 4 and 2 give 6.
			numLevel = (new Integer(request.getParameter("numlevel"))).intValue();
			cutoff = (new Integer(request.getParameter("cutoff"))).intValue();
			offset = (new Integer(request.getParameter("offset"))).intValue();
			log.debug("cutoff is " + cutoff);
			log.debug("offset is " + offset);
			cutoff = cutoff + offset;
			log.debug("new cutoff is " + cutoff);
			if (cluster!=null && !cluster.equals("null") && !cluster.equals(""))
			{
				log.debug("cluster is " + cluster);
				// Only with offset 0 are the page list and then the full list each clustered by
				// meshView and replaced by the IDs under the chosen cluster, or emptied when that
				// cluster is absent.
				if (offset==0)						
				{
					List hitIDs = qResults.getHitIDs();
					Hashtable idTable = Meta.meshView(hitIDs, cutoff);
					Vector idVec = (Vector)idTable.get(cluster);
					if (idVec==null) {
						qResults.setHitIDs(new ArrayList());
						qResults.setHitCount(0);
					} else {
						hitIDs = new ArrayList();			
						int size = idVec.size();
						for (int i=0; i < size; i++)
						{
							hitIDs.add(idVec.elementAt(i));
						}
						qResults.setHitIDs(hitIDs);
						qResults.setHitCount(size);
					}
					
					hitIDs = qResults.getAllHitIDs(); // get allHitIDs
					idTable = Meta.meshView(hitIDs, cutoff);					
					idVec = (Vector)idTable.get(cluster);
					hitIDs = new ArrayList();			
					int size = idVec == null ? 0 : idVec.size();
					for (int i=0; i < size; i++)
					{
						hitIDs.add(idVec.elementAt(i));
					}
					qResults.setAllHitIDs(hitIDs);
					qResults.setAllHitCount(size);
					
					// for the case that un-clustered query has fewer results than pagesize
					if (qResults.getAllHitCount() > qResults.getHitCount() 
							&& qResults.getHitCount() < qArgs.getPageSize())
						qResults.setHitIDs(hitIDs);					
				}
				// history of visited clusters
				if (stateful!=null && stateful.equals("yes")) {
					if (history!=null && !history.equals("null") && !history.equals("")) {
						// The cluster is appended unless it is already last, so "Root|a" stays
						// "Root|a" for a and becomes "Root|a|b" for b.
						if (!history.endsWith("|" + cluster)) history += "|" + cluster;
					}
					else {
						history = "Root|" + cluster;
					}
				}
			} 
			else {
				// reset stateful search to ''
				history = "";			
			}
			cur = Calendar.getInstance();
			// Measured from the same start as the search, so it includes the index access time.
			elapsed = cur.getTimeInMillis()-prev.getTimeInMillis();
			log.debug("time elapsed (ms) for clustering: " + elapsed);
		}
		
		log.debug("no. of hitIDs: " + qResults.getHitCount());
		log.debug("no. of allHitIDs: " + qResults.getAllHitCount());

	} catch (TokenMgrError tme) {
	    log.warn ("search_exceptionquery=\""+qArray[0]+"\"");
	} catch (SQLException sqle) {
	    log.warn ("SQL exception: " + sqle.getMessage());
	}
	// a query that failed above is shown as a page without hits
	if (qResults == null) {
	    qResults = new QueryResults();
	    qResults.setHitIDs(new ArrayList());
	    qResults.setAllHitIDs(new ArrayList());
	    // Start and counts keep their zero defaults; the page size is copied because the division
	    // below needs a nonzero one.
	    qResults.setPageSize(qArgs.getPageSize());
	}
	
	// The length of links of the pages
	int hitCount = qResults.getAllHitCount();
	// Paging uses the full hit count. With page size 10 and 25 hits, pageTotal is 1 + 24/10 = 3;
	// with 0 hits, -1/10 truncates to 0, so pageTotal is still 1.
	int pageTotal = 1 + (hitCount - 1) / qResults.getPageSize();
	int pageCurrent = 1 + qResults.getStart() / qResults.getPageSize();
  // At most nine pages are linked on each side of the current one, clipped to 1 and pageTotal;
  // start 40 with size 10 gives current 5, first 1.
  int pageLast = pageCurrent + 9 > pageTotal ? pageTotal : pageCurrent + 9;
  int pageFirst = pageCurrent - 9 > 1 ? pageCurrent - 9 : 1; 

	// Push the link pages to page navigator
	request.setAttribute("pagetotal", new Integer(pageTotal));		
	request.setAttribute("pagecurrent", new Integer(pageCurrent));
	request.setAttribute("pagelast", new Integer(pageLast));
	request.setAttribute("pagefirst", new Integer(pageFirst));	
	request.setAttribute("hitcount", new Integer(hitCount));

	request.setAttribute("advanced", advanced);
	request.setAttribute("query", qArray);
	request.setAttribute("queryresults", qResults);
	request.setAttribute("start", new Integer(start));
	request.setAttribute("view", new Integer(view));
	request.setAttribute("cluster", cluster);
	// When stateful and offset is 0, the page receives a cutoff one higher than the one used for
	// this request.
	if (stateful!=null && offset==0 && stateful.equals("yes")) 
		cutoff++;
	request.setAttribute("cutoff", new Integer(cutoff));
	request.setAttribute("numlevel", new Integer(numLevel));		

	request.setAttribute("useCluster", useCluster);
	request.setAttribute("stateful", stateful);	
	request.setAttribute("referredPage", referredPage);	
	request.setAttribute("firstState", firstState);	
	request.setAttribute("history", history);	

	jspForward(request, response, "/search/results.jsp");
    }
    
    private void jspForward(HttpServletRequest req,HttpServletResponse resp,
		    String url) 
	throws ServletException, IOException {
        req.getRequestDispatcher(url).forward(req, resp);
    }
}
