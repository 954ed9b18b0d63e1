package org.almetra.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.almetra.SearchData;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SimpleSearchServletTest {
    @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass public static void load() throws Exception {
        SearchData.load(12, tmp.getRoot());
    }

    private final Map<String, Object> session = new HashMap<String, Object>();
    private String forwardedTo;

    /** Stand-in of a request with the given parameters (name, value, ...), holding its attributes. */
    private Map<String, Object> post(String... params) throws Exception {
        Map<String, String> p = new HashMap<String, String>();
        for (int i = 0; i < params.length; i += 2)
            p.put(params[i], params[i + 1]);
        Map<String, Object> attrs = new HashMap<String, Object>();
        HttpSession s = (HttpSession) stub(HttpSession.class, (m, a) ->
            m.startsWith("get") ? session.get(a[0]) : session.put((String) a[0], a[1]));
        RequestDispatcher d = (RequestDispatcher) stub(RequestDispatcher.class, (m, a) -> null);
        HttpServletRequest req = (HttpServletRequest) stub(HttpServletRequest.class, (m, a) -> {
            if (m.equals("getParameter")) return p.get(a[0]);
            if (m.equals("setAttribute")) return attrs.put((String) a[0], a[1]);
            if (m.equals("getAttribute")) return attrs.get(a[0]);
            if (m.equals("getSession")) return s;
            if (m.equals("getRequestDispatcher")) { forwardedTo = (String) a[0]; return d; }
            throw new UnsupportedOperationException(m);
        });
        new SimpleSearchServlet().doPost(req, (HttpServletResponse) stub(HttpServletResponse.class, (m, a) -> null));
        return attrs;
    }

    interface Handler { Object call(String method, Object[] args); }

    private static Object stub(Class c, Handler h) {
        return Proxy.newProxyInstance(c.getClassLoader(), new Class[] {c}, (o, m, a) -> h.call(m.getName(), a));
    }

    @Test public void searchPagesAndDrillsIntoClusters() throws Exception {
        Map<String, Object> a = post("simplesearch", "akt1", "start", "10", "useCluster", "true", "referredPage", "index");
        assertEquals("/search/results.jsp", forwardedTo);
        QueryResults r = (QueryResults) a.get("queryresults");
        assertEquals(12, a.get("hitcount"));
        assertEquals(2, r.getHitIDs().size());
        assertEquals(12, r.getAllHitIDs().size());
        assertEquals("2 2 1 2", "" + a.get("pagetotal") + " " + a.get("pagecurrent") + " " + a.get("pagefirst") + " " + a.get("pagelast"));

        // the page keeps the results in the session; a stateful cluster request narrows them
        session.put("queryresults", r);
        a = post("simplesearch", "akt1", "useCluster", "true", "referredPage", "results", "cluster", "Lung Neoplasms",
            "numlevel", "3", "cutoff", "3", "offset", "0", "stateful", "yes", "history", "Root|Neoplasms");
        assertSame(r, a.get("queryresults"));
        assertEquals("2,4,6,8,10,12", SearchData.sorted(r.getAllHitIDs()));
        assertEquals(6, a.get("hitcount"));
        assertEquals("Root|Neoplasms|Lung Neoplasms", a.get("history"));
        assertEquals(4, a.get("cutoff"));

        a = post("simplesearch", "", "referredPage", "index");
        assertEquals(0, a.get("hitcount"));
        assertEquals(1, a.get("pagetotal"));
    }
}
