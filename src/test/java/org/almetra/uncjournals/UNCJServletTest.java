/*
 * Posts browse and sort requests to UNCJServlet, then reads back the JSP it forwards to and the
 * ResultSet it leaves in the session under "rs". Before each test, rows() resets unc and
 * publishers. Unknown Heart's publisher has no publishers row, and Circulation's stored publisher,
 * Lippincott Williams, comes back as the publishers name Lippincott.
 */
package org.almetra.uncjournals;

import static org.junit.Assert.*;

import java.sql.ResultSet;

import javax.servlet.ServletException;

import org.almetra.TestSupport;
import org.almetra.WebStandIn;
import org.almetra.config.Config;
import org.junit.Before;
import org.junit.Test;

public class UNCJServletTest {
    /**
     * JUnit makes a new instance for each test, so within one test the posts share this servlet
     * and session; the sort test depends on that.
     */
    private final UNCJServlet servlet = new UNCJServlet();
    private final WebStandIn web = new WebStandIn();

    @Before
    public void rows() throws Exception {
        TestSupport.sql(Config.UNCJOURNALSDB_STR, "DELETE FROM unc", "DELETE FROM publishers",
            "INSERT INTO unc (dept, area, journal, ifactor, publisher) VALUES"
                + " ('Medicine', 'Cardiology', 'Circulation', 9.87, 'Lippincott Williams'),"
                + " ('Medicine', 'Cardiology', 'Heart Rhythm', 4.2, 'Elsevier'),"
                + " ('Medicine', 'Cardiology', 'Unknown Heart', 1.05, 'Nobody Press'),"
                + " ('Medicine', 'Oncology', 'Cancer Cell', 18.1, 'Elsevier'),"
                + " ('Chemistry', 'Organic', 'Organic Letters', 4.66, 'ACS')",
            "INSERT INTO publishers (id, name, romeocolour) VALUES ('1', 'Elsevier', 'green'), ('2', 'Lippincott', 'yellow')");
    }

    /** Posts, checks the page forwarded to, and reads columns 1 and 3 of the rows the page gets. */
    private String post(String page, String... nameValues) throws Exception {
        servlet.doPost(web.request(nameValues), web.response);
        assertEquals(page, web.forwardedTo);
        ResultSet rs = (ResultSet) web.session.get("rs");
        // Only result sets with more than two columns add the third column, so the dept and area
        // lists show the first column alone.
        StringBuilder sb = new StringBuilder();
        while (rs.next()) sb.append(rs.getString(1)).append(rs.getMetaData().getColumnCount() > 2 ? ":" + rs.getString(3) : "").append(",");
        return sb.toString();
    }

    @Test
    public void browseDeptAreaJournal() throws Exception {
        assertEquals("Chemistry,Medicine,", post("/dept.jsp", "type", "dept"));
        assertEquals("Cardiology,Oncology,", post("/area.jsp", "type", "area", "q", "Medicine"));
        assertEquals("Circulation:Lippincott,Heart Rhythm:Elsevier,", post("/journal.jsp", "type", "journal", "q", "Cardiology"));
        // leftJoin keeps Unknown Heart with a null third column; without it, that journal is left
        // out.
        assertEquals("Circulation:Lippincott,Heart Rhythm:Elsevier,Unknown Heart:null,",
            post("/journal.jsp", "type", "journal", "q", "Cardiology", "leftJoin", "true"));
    }

    @Test
    public void sortAscendingThenDescending() throws Exception {
        // This first post leaves the journal list in the session. The sort posts that follow
        // reorder it: the first by ifactor ascending (1.05, 4.2, 9.87), and the repeat descending.
        post("/journal.jsp", "type", "journal", "q", "Cardiology", "leftJoin", "true");
        assertEquals("Unknown Heart:null,Heart Rhythm:Elsevier,Circulation:Lippincott,",
            post("/journal.jsp", "type", "sort", "q", "unc.ifactor", "leftJoin", "true"));
        assertEquals("Circulation:Lippincott,Heart Rhythm:Elsevier,Unknown Heart:null,",
            post("/journal.jsp", "type", "sort", "q", "unc.ifactor", "leftJoin", "true"));
        // only the page's column names sort; other text keeps the journal order
        assertEquals("Circulation:Lippincott,Heart Rhythm:Elsevier,Unknown Heart:null,",
            post("/journal.jsp", "type", "sort", "q", "unc.ifactor, unc.journal", "leftJoin", "true"));
    }

    @Test
    public void failedRequestIsAnErrorNotAnEmptyPage() throws Exception {
        // A post without a type parameter throws ServletException instead of forwarding.
        assertThrows(ServletException.class, () -> servlet.doPost(web.request("q", "Medicine"), web.response));
    }
}
