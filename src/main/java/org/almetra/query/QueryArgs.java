package org.almetra.query;

import javax.servlet.http.HttpServletRequest;

import org.almetra.core.DC;

/**
 * <b>Purpose:</b>
 *  To hold the arguments of a query: the Lucene query string, the index
 *  of the first hit to return and the number of hits per page.
 */
public class QueryArgs {
    private String query = "";
    private int start = 0;
    private int pageSize = 10;

    public void setQuery (String newQuery) {
	query = newQuery;
    }

    public String getQuery () {
	return query;
    }

    public void setStart (int newStart) {
	start = newStart;
    }

    public int getStart () {
	return start;
    }

    public void setPageSize (int newSize) {
	pageSize = newSize;
    }

    public int getPageSize () {
	return pageSize;
    }

    /**
     * Returns the query as String[DC.DCN_FT]: [0] is the Lucene query, the other slots hold the
     * value of each advanced field (named by the lower-cased DC.dcName) so the page can show it
     * again. A simple search is taken as typed; an advanced one joins the non-empty fields as
     * (field:value) with AND.
     */
    public String[] buildQuery (HttpServletRequest request, String advanced, String simplequery) {
	String[] qArray = new String[DC.DCN_FT];
	qArray[0] = simplequery;
	if (!"true".equals(advanced))
	    return qArray;

	String query = "";
	for (int i = 1; i < DC.DCN_FT; i++) {
	    String value = request.getParameter(DC.dcName[i].toLowerCase());
	    qArray[i] = value;
	    if (value == null || value.trim().equals(""))
		continue;
	    if (!query.equals(""))
		query += " AND ";
	    query += "(" + DC.dcName[i].toLowerCase() + ":" + value + ")";
	}
	qArray[0] = query;
	return qArray;
    }
}
