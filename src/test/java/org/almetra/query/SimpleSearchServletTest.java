/*
 * Drives SimpleSearchServlet.doPost through WebStandIn with twelve loaded records, then reads back
 * the request attributes and the page forwarded to. The main test covers paging, a stateful
 * cluster request that narrows the QueryResults held in the session, an empty query, and a cluster
 * that no hit has. The session entry is put back explicitly before each cluster request. A second
 * test checks where a record's full-text excerpt begins.
 */
package org.almetra.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Map;

import org.almetra.SearchData;
import org.almetra.WebStandIn;
import org.almetra.core.Meta;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SimpleSearchServletTest {
    @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass public static void load() throws Exception {
        SearchData.load(12, tmp.getRoot());
    }

    /**
     * JUnit builds a new test object for each test method, so every test gets its own web, while
     * posts within one test share its session and attributes.
     */
    private final WebStandIn web = new WebStandIn();

    /** Posts the parameters (name, value, ...) and returns the request's attributes. */
    private Map<String, Object> post(String... params) throws Exception {
        new SimpleSearchServlet().doPost(web.request(params), web.response);
        return web.attributes;
    }

    @Test public void searchPagesAndDrillsIntoClusters() throws Exception {
        Map<String, Object> a = post("simplesearch", "akt1", "start", "10", "useCluster", "true", "referredPage", "index");
        assertEquals("/search/results.jsp", web.forwardedTo);
        QueryResults r = (QueryResults) a.get("queryresults");
        // Twelve hits with start 10 give two pages, and the current second page holds the
        // remaining 2 hits; getAllHitIDs still keeps all 12.
        assertEquals(12, a.get("hitcount"));
        assertEquals(2, r.getHitIDs().size());
        assertEquals(12, r.getAllHitIDs().size());
        assertEquals("2 2 1 2", "" + a.get("pagetotal") + " " + a.get("pagecurrent") + " " + a.get("pagefirst") + " " + a.get("pagelast"));

        // the page keeps the results in the session; a stateful cluster request narrows them
        web.session.put("queryresults", r);
        a = post("simplesearch", "akt1", "useCluster", "true", "referredPage", "results", "cluster", "Lung Neoplasms",
            "numlevel", "3", "cutoff", "3", "offset", "0", "stateful", "yes", "history", "Root|Neoplasms");
        // assertSame shows the servlet narrows the session's QueryResults in place. The posted
        // cutoff of 3 comes back as 4, and the chosen cluster is appended to the posted history.
        assertSame(r, a.get("queryresults"));
        assertEquals("2,4,6,8,10,12", SearchData.sorted(r.getAllHitIDs()));
        assertEquals(6, a.get("hitcount"));
        assertEquals("Root|Neoplasms|Lung Neoplasms", a.get("history"));
        assertEquals(4, a.get("cutoff"));

        // An empty query gives zero hits but still reports one page, not zero.
        a = post("simplesearch", "", "referredPage", "index");
        assertEquals(0, a.get("hitcount"));
        assertEquals(1, a.get("pagetotal"));

        // a cluster that none of the hits has leaves no hits
        web.session.put("queryresults", r);
        // r was already narrowed to six ids by the previous cluster request; a cluster none of
        // them carries empties its current hit list.
        a = post("simplesearch", "akt1", "useCluster", "true", "referredPage", "results", "cluster", "Heart Neoplasms",
            "numlevel", "3", "cutoff", "3", "offset", "0", "stateful", "yes", "history", "Root");
        assertEquals(0, a.get("hitcount"));
        assertEquals(0, r.getHitIDs().size());
    }

    // results.jsp shows each hit's full text from the first query term found: "On kinase akt1, record 1."
    @Test public void excerptStartsAtTheFirstQueryTermFound() throws Exception {
        assertEquals("record 1.", Meta.getRecordFT(1).shrinkFullTxt("record OR kinase"));
        assertEquals("kinase akt1, record 1.", Meta.getRecordFT(1).shrinkFullTxt("kinase"));
    }
}
