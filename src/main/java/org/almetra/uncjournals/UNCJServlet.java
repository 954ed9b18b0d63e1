/*
 * Answers drill-down queries over the unc and publishers tables: the type parameter selects the
 * list of departments, the areas of one department, or the journals of an area joined to their
 * publisher policies. Each request opens its own connection, runs one query, stores the open
 * ResultSet in the session under rs and forwards to dept.jsp, area.jsp or journal.jsp. Journal
 * requests keep the area and sort column in the session, and a later sort request reuses that area
 * and switches between ascending and descending order.
 */
package org.almetra.uncjournals;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.almetra.config.Config;

public class UNCJServlet extends HttpServlet {

    private static Logger log = Logger.getLogger(UNCJServlet.class);

    /** The columns that journal.jsp offers to sort by; ORDER BY takes no other text. */
    private static final List<String> SORT_COLUMNS = Arrays.asList("unc.journal", "unc.ifactor", "publishers.name",
        "publishers.alias", "publishers.homeurl", "publishers.prearchive", "publishers.prerestrictions",
        "publishers.postarchive", "publishers.postrestrictions", "publishers.conditions", "publishers.copyright",
        "publishers.romeocolour");

    /**
     * A missing type parameter makes type.equals throw; like any failure here it is logged and
     * rethrown as a ServletException, and finally still closes the connection.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        Connection dbConn = null;
        try {
            // Empty means ascending; only the second step of a sort toggle sets it to DESC.
            String desc = "";
            HttpSession session = request.getSession(true);

            String type = request.getParameter("type");
            String q = request.getParameter("q");
            String leftJoin = request.getParameter("leftJoin");

            String joinType;
            // Only the exact text true selects LEFT JOIN, which keeps journals without a matching
            // publisher; any other value, or none, gives an inner JOIN that drops them.
            if (leftJoin != null && leftJoin.equals("true")) {
                joinType = "LEFT JOIN";
            } else {
                joinType = "JOIN";
            }

            log.debug("[UNCJ] type: " + type);
            log.debug("[UNCJ] q: " + q);
            log.debug("[UNCJ] leftJoin: " + leftJoin);

            Class.forName("com.mysql.jdbc.Driver").newInstance();
            dbConn = DriverManager.getConnection(Config.UNCJOURNALSDB_STR);
            PreparedStatement stmt;
            String sql;

            if (type.equals("dept")) {
                sql = "SELECT DISTINCT dept FROM unc ORDER BY dept";
                stmt = dbConn.prepareStatement(sql);
            } else if (type.equals("area")) {
                // For an area request, q carries the department name.
                String dept = q;
                sql = "SELECT DISTINCT area FROM unc ";
                sql += "WHERE dept=? ";
                sql += "ORDER BY area";
                stmt = dbConn.prepareStatement(sql);
                stmt.setString(1, dept);
            } else {
                String area;
                String sortBy;
                if (type.equals("sort")) {
                    // A sort request takes its area from the session, so it relies on an earlier
                    // journal listing in the same session having stored one.
                    area = (String) session.getAttribute("area");
                    // Any q not in SORT_COLUMNS, including a missing one, falls back to
                    // unc.journal.
                    if (!SORT_COLUMNS.contains(q)) q = "unc.journal";
                    // The desc marker alternates the order: one sort request is ascending and sets
                    // the marker, the next is descending and clears it, so three requests give
                    // ASC, DESC, ASC. The marker is not tied to a column, so switching columns
                    // continues the alternation.
                    if (session.getAttribute("desc") == null) {
                        sortBy = q;
                        session.setAttribute("desc", "desc");
                    } else {
                        sortBy = q;
                        desc = " DESC";
                        session.removeAttribute("desc");
                    }
                } else {
                    // A plain area request lists journals by name in ascending order.
                    area = q;
                    sortBy = "unc.journal";
                }
                // Journal names are fetched first so the main query can filter with an IN list of
                // bound parameters.
                sql = "SELECT DISTINCT journal FROM unc WHERE area=?";
                PreparedStatement journalStmt = dbConn.prepareStatement(sql);
                journalStmt.setString(1, area);
                ResultSet rs = journalStmt.executeQuery();
                // journal names are bound as parameters of the IN list below
                List<String> journals = new ArrayList<String>();
                String journalList = "(";
                rs.beforeFirst();
                while (rs.next()) {
                    journals.add(rs.getString("journal"));
                    journalList += "?,";
                }
                // an area without journals gets (NULL), which matches nothing
                if (journals.isEmpty()) journalList += "NULL,";
                // Drops the trailing comma, so three journals give (?,?,?).
                journalList = journalList.substring(0, journalList.length() - 1);
                journalList += ")";
                // MySQL truncate cuts the impact factor to one decimal without rounding, so 3.276
                // becomes 3.2.
                sql = "SELECT DISTINCT unc.journal,truncate(unc.ifactor,1), publishers.name, publishers.alias, ";
                sql += "publishers.homeurl, publishers.prearchive, publishers.prerestrictions, ";
                sql += "publishers.postarchive, publishers.postrestrictions, ";
                sql += "publishers.conditions, publishers.copyright, publishers.romeocolour ";
                sql += "FROM unc ";
                sql += joinType + " ";
                sql += "publishers ";
                sql += "ON (";
                // Publishers match on a prefix in either direction: unc.publisher ABC Press
                // matches publishers.name ABC, and ABC matches ABC Press, so one journal can join
                // several publisher rows.
                sql += "LEFT(unc.publisher, length(publishers.name)) = publishers.name OR ";
                sql += "LEFT(publishers.name, length(unc.publisher)) = unc.publisher ";
                sql += ") ";
                sql += "WHERE unc.journal IN " + journalList;
                // sortBy is either a member of SORT_COLUMNS or unc.journal, so only listed column
                // names reach the SQL text.
                sql += " ORDER BY " + sortBy + desc;
                stmt = dbConn.prepareStatement(sql);
                // Parameter indexes start at 1 and follow the order of the question marks built
                // above.
                for (int i = 0; i < journals.size(); i++) {
                    stmt.setString(i + 1, journals.get(i));
                }

                // Kept for later sort requests, which read area back from the session.
                session.setAttribute("area", area);
                session.setAttribute("sortBy", sortBy);
            }

            log.debug("[UNCJ] sql: " + sql);

            ResultSet rs = stmt.executeQuery();
            // The JSP reads the rows from this session attribute.
            session.setAttribute("rs", rs);

            // Forwarding happens inside the try, before finally closes dbConn, so the JSP reads rs
            // while its connection is still open.
            if (type.equals("dept")) {
                jspForward(request, response, "/dept.jsp");
            } else if (type.equals("area")) {
                jspForward(request, response, "/area.jsp");
            } else {
                jspForward(request, response, "/journal.jsp");
            }

        } catch (Exception e) {
            log.error("[UNCJ] " + e.getMessage(), e);
            throw new ServletException(e);
        } finally {
            try {
                if (dbConn != null) dbConn.close();
            } catch (SQLException e) {
                log.error("[UNCJ] " + e.getMessage(), e);
            }
        }
    }

    /**
     * A server-side forward keeps the same request and session, so the JSP sees the rs attribute
     * set above.
     */
    private void jspForward(HttpServletRequest req, HttpServletResponse resp, String url) throws ServletException, IOException {
        RequestDispatcher rd = req.getRequestDispatcher(url);
        rd.forward(req, resp);
    }
}
