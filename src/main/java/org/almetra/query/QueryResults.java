package org.almetra.query;

import java.util.List;

/**
 * <b>Purpose:</b>
 *  To hold query results because they get returned as part of the
 *  search servlet, and they need to be easily accessible from
 *  the JSP page.
 */
public class QueryResults {
    /**
     * After doQuery, hitCount is the size of the current page and allHitCount the total number of
     * hits. The ID lists are stored by reference, not copied.
     */
    private int hitCount;
    private int allHitCount;
    private int start;
    private int pageSize;
    private List hitIDs;
    private List allHitIDs;

    public void setHitCount (int newCount) {
	hitCount = newCount;
    }

    public int getHitCount () {
	return hitCount;
    }
    
    public void setAllHitCount (int newCount) {
	allHitCount = newCount;
    }

    public int getAllHitCount () {
	return allHitCount;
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

    public void setHitIDs (List myHits) {
	hitIDs = myHits;
    }

    public List getHitIDs () {
	return hitIDs;
    }
    
    public void setAllHitIDs (List myHitIDs) {
    	allHitIDs = myHitIDs;
        }

        public List getAllHitIDs () {
    	return allHitIDs;
        }
}
