/*
 * Reads Dublin Core records and MeSH annotations from the search database over one static
 * connection, statement and result set, opened lazily by getConnected and closed by close. The
 * record loaders fetch single ids or blocks of DC.STEP consecutive ids into DC objects, and
 * getStarted, updateStart and getLast read and set the batch position kept in parsedTable.
 * meshView groups query hit ids by MeSH heading, optionally lifted to another level of the MeSH
 * tree. main ties these together: it searches every field, passes the hit ids to meshView and
 * prints each heading with its count.
 */
package org.almetra.core;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.almetra.config.Config;
import org.almetra.query.NRQuery;
import org.almetra.query.QueryArgs;
import org.almetra.query.QueryResults;

public class Meta {
    /**
     * Opened once and reused by every method until close.
     */
    private static Connection conn=null;
    private static Statement st=null;

    public static int STEP = 1000;

    /**
     * Holds the latest query result; each query method replaces it.
     */
    private static ResultSet rs;

    /**
     * Reuses the connection when both fields are set; otherwise it registers the MySQL driver and
     * connects to Config.SEARCHDB_STR. A failure is printed and reported as false, which callers
     * turn into -1, false, an empty list, an empty record or null.
     */
    public static boolean getConnected() {
        // if we already get it connected
        if (st != null && conn != null)
            return true;

        try {
            Class.forName("com.mysql.jdbc.Driver").newInstance();
            conn = DriverManager.getConnection(Config.SEARCHDB_STR);
            st = conn.createStatement();
            return true;
        }
        catch (Exception e) {
            System.out.println("Error:" + e.getMessage());
            return false;
        }
    }

    /** closes db connection */
    public static void close() {
        // Returns quietly when nothing was opened; a failure while closing is printed, not thrown.
        if (st == null && conn == null)
            return;

        try {
            st.close();
            conn.close();
        } catch (Exception e) {
            System.out.println("Error:" + e.getMessage());
        }
    }

    /** gets the starting place for Meta record retrieval */
    public static int getStarted() throws SQLException{
        // Returns -1 when the connection fails or parsedTable has no Metadata row.
        if (getConnected()) {
            rs = st.executeQuery("select nextID from parsedTable where name='Metadata';");
            if (rs.next())
                return rs.getInt(1);
        }
        return -1;
    }

    /** updates parsedTable (return true if update successfully) */
    public static boolean updateStart(int val) throws SQLException {
        if (getConnected()) {
            int re = st.executeUpdate("update parsedTable set nextID="+val+" where name='Metadata';");
            // True only when exactly one row changed, so a missing Metadata row gives false.
            if (re == 1)
                return true;
        }
        return false;
    }


    /** returns max ID for metadata records in metadata table */
    public static int getLast() throws SQLException {
        if (getConnected()) {
            rs = st.executeQuery("select max(id) from metadata;");
            // max(id) on an empty table is SQL NULL, which getInt reads as 0, so the method then
            // returns 0 rather than -1.
            if (rs.next())
                return rs.getInt(1);
        }
        return -1;
    }

    public static List getRecords(int start) throws SQLException {
        // Half-open id range: start 2000 reads ids 2000 to 2999. Ids absent from the table are
        // simply not returned, so a block can hold fewer than DC.STEP records.
        int end = start + DC.STEP;

        List meta = new ArrayList();

        if (getConnected()) {
            rs = st.executeQuery("select id,title,subject,creator,source,description,relation,contributor,format,"+
                "identifier,language,coverage,rights,publisher,date,type"+
                " from metadata where id>="+start+" and id<"+end+";");
            while (rs.next()) {
                DC dc = new DC();
                dc.value = new ArrayList();

                // Column i+1 goes to index i, which matches the DC_ constants because the select
                // lists the fields in that order.
                for (int i = 0; i < DC.DCN; i++)
                    dc.value.add(i, rs.getString(i+1));
                meta.add(dc);
            }
        }
        return meta;
    }

    public static List getRecordsFT(int start) throws SQLException {
        int end = start + DC.STEP;
        int j=0;


        List meta = new ArrayList();

	System.out.println("dev: start is " + start);

	if (getConnected()) {
            // Same id range as getRecords, but also reads fulltxt and mesh, giving DCN_FT fields
            // per record.
            rs = st.executeQuery("select id,title,subject,creator,source,description,relation,contributor,format,"+
                        "identifier,language,coverage,rights,publisher,date,type,fulltxt,mesh"+
                        " from metadata where id>="+start+" and id<"+end+";");
	    while (rs.next()) {
		DC dc = new DC();
		dc.value = new ArrayList();

		for (int i = 0; i < DC.DCN_FT; i++)
		   dc.value.add(i, rs.getString(i+1));
		meta.add(dc);
		j++;
                // With the default threshold, j first exceeds it at 10001 rows, so a collection is
                // requested once per 10001 rows.
                if (j > Config.GC_THRESHOLD) { System.gc(); j = 0; }
	    }
	}
        return meta;
    }

    /** collects MeSH annotation for a query of interest */
    public static Hashtable meshView(List res, int cutoff) throws SQLException {
        // For each hit id, takes the main term of every MeSH entry, minus its last three
        // characters, and maps it to the ids carrying it. With cutoff 0 the term is kept as is. A
        // positive cutoff swaps in the tree ancestor that many levels from the top; a negative one
        // climbs that many levels up. Key "almetra" holds the deepest dot count seen.
        String idStr, mesh, term, path;
        int idx, cnt, maxCnt = 0, size, i;

        Hashtable idTable = new Hashtable();
        StringTokenizer st1, st2;

        size = res.size();

	// Returns null rather than an empty table when no connection can be made.
	if (!getConnected())
	    return null;

        // The three prepared statements are reused for every hit and closed after the loop.
        PreparedStatement meshSt = conn.prepareStatement("select mesh from metadata where id=?");
        PreparedStatement pathSt = conn.prepareStatement("select path from meshtree where term=?");
        PreparedStatement termSt = conn.prepareStatement("select term from meshtree where path=?");

        System.out.println("Total no. of hits: "+size);

        // Each element of res is cast to String and bound as the id parameter.
        for (i = 0; i < size; i++) {
            idStr = (String) res.get(i);
            meshSt.setString(1, idStr);
            rs = meshSt.executeQuery();
            if (rs.next()) {
                mesh = rs.getString("mesh");
                if (mesh == null)
                    continue;
                st1 = new StringTokenizer(mesh, "|");

                while (st1.hasMoreTokens()) {
                    String entry = st1.nextToken();
                    // skip blank
                    if (entry.length() == 0)
                        continue;

                    st2 = new StringTokenizer(entry, "!");
                    // we take the first term
                    if (st2.hasMoreTokens()) {
                        // mesh term
                        term = st2.nextToken();
                        // Assumes each main heading is at least three characters long; a shorter
                        // one makes substring throw.
                        term = term.substring(0, term.length()-3);

                        if (cutoff != 0) {
                            // Only the first meshtree row for the term is used, so a heading with
                            // several tree paths is placed by one of them.
                            pathSt.setString(1, term);
                            rs = pathSt.executeQuery();
                            if (rs.next()) {
                                path = rs.getString("path");
                                if (path == null)
                                    continue;

                                // we need to get the right level
                                idx = 0;
                                cnt = 0;
                                // Counts dots: "C04.557.470" has 2. maxCnt tracks this count even
                                // for paths that are later skipped as too short.
                                while ( (idx = path.indexOf(".", idx)) != -1) {
                                    cnt++; idx++;
                                }
                                if (cnt > maxCnt) {
                                    maxCnt = cnt;
                                }
                                if (cutoff > 0) { // from the top of tree
                                    idx = 0;
                                    // For "C04.557.470": cutoff 1 stops at index 3, giving "C04";
                                    // cutoff 2 stops at index 7, giving "C04.557"; cutoff 3 finds
                                    // no dot, and the entry is skipped.
                                    for (int j=0; j<cutoff && idx!=-1; j++)
                                        idx = path.indexOf(".", idx+1);
                                } else { // bottom-up
                                    idx = path.length();
                                    // For the same path: cutoff -1 cuts at index 7, giving
                                    // "C04.557"; -2 cuts at index 3, giving "C04"; and -3 finds no
                                    // dot, so the entry is skipped.
                                    for (int j = 0; j > cutoff && idx != -1; j --)
                                        idx = path.lastIndexOf(".", idx-1);
                                }

                                // to make sure that path is really long enough
                                if (idx == -1)
                                    continue;

                                path = path.substring(0, idx);
                                termSt.setString(1, path);
                                // Maps the ancestor path back to its heading; with no matching
                                // row, the entry is dropped.
                                rs = termSt.executeQuery();
                                if (rs.next())
                                    term = rs.getString("term");
                                else
                                    continue;
                            } else
                                continue;
                        }

                        Vector idVec;
                        if (idTable.containsKey(term)) {
                            idVec = (Vector) idTable.get(term);
                            // An id is recorded once per heading, even when several of its entries
                            // map to the same heading.
                            if (!idVec.contains(idStr)) {
                                idVec.add(idStr);
                                idTable.put(term, idVec);
                            }
                        } else {
                            idVec = new Vector();
                            idVec.add(idStr);
                            idTable.put(term, idVec);
                        }
                        // Rewritten after every stored heading with the current maxCnt; if no
                        // heading is ever stored, the table has no almetra key.
                        idVec = new Vector();
                        idVec.add(new Integer(maxCnt));
                        idTable.put("almetra", idVec);
                    }
                }
            }
        }
        meshSt.close();
        pathSt.close();
        termSt.close();
        return idTable;
    }


    /**
     * Returns a DC with an empty value list when the id is absent or the connection fails, so
     * reading a field by index then throws.
     */
    public static DC getRecord(int id) throws SQLException {
        DC dc = new DC();
        dc.value = new ArrayList();
        if (getConnected()) {
            rs = st.executeQuery("select id,title,subject,creator,source,description,relation,contributor,format,"+
                "identifier,language,coverage,rights,publisher,date,type"+
                " from metadata where id="+id+";");
            if (rs.next()) {
                for (int i = 0; i < DC.DCN; i++)
                    dc.value.add(i, rs.getString(i+1));
            }
        }
        return dc;
    }

    /**
     * Full-text variant of getRecord; it fills DCN_FT fields so that shrinkFullTxt can read the
     * full text.
     */
    public static DC getRecordFT(int id) throws SQLException {
        DC dc = new DC();
        dc.value = new ArrayList();
        if (getConnected()) {
            rs = st.executeQuery("select id,title,subject,creator,source,description,relation,contributor,format,"+
                "identifier,language,coverage,rights,publisher,date,type,fulltxt,mesh"+
                " from metadata where id="+id+";");
            if (rs.next()) {
                for (int i = 0; i < DC.DCN_FT; i++)
                    dc.value.add(i, rs.getString(i+1));
            }
        }
        return dc;
    }


    private static Logger log = Logger.getLogger(Meta.class);

    public static void main(String[] args) throws Exception {
        QueryArgs qArgs=new QueryArgs();
        QueryResults qResults=null;
        int i;
        String[] qArray = new String[DC.DCN_FT];

        // dcName must be filled before the query string below reads it.
        DC.init();

        if (args.length < 2) {
            System.out.println("Usage: meta search_string level");
            System.out.println("level: cutoff level w/ directions indicated by signs");
            System.out.println("e.g., meta akt1 2");
            System.exit(-1);
        }

        // A non-numeric level makes valueOf throw NumberFormatException; the sign of the level
        // selects top-down or bottom-up lifting in meshView.
        int cutoff = Integer.valueOf(args[1]).intValue();


	// For "akt1" this builds "((id:akt1) OR (title:akt1) OR ... OR (mesh:akt1))", one clause per
	// field.
	qArray[0]="((" + DC.dcName[DC.DC_ID].toLowerCase() + ":" + args[0] + ")";

        // Here we want to query all Dublin Core fields with user's search
        for (i=1; i<DC.DCN_FT; i++)
            qArray[0] += " OR ("+DC.dcName[i].toLowerCase() + ":" + args[0] + ")";

	qArray[0] = qArray[0] + ")";
		

	qArgs.setQuery(qArray[0]);
	qArgs.setStart(0);

	// we ask for all IDs
	qResults=NRQuery.doQuery(qArgs, true);

        // These hit ids feed meshView, which casts each one to a String id.
        List res = qResults.getAllHitIDs();

        // process the records
        Hashtable idTable = meshView(res, cutoff);
        // Prints the whole table, including the almetra entry.
        System.out.println(idTable.toString());

        int size;
        String name;
        Enumeration cluster = idTable.keys();
        while (cluster.hasMoreElements()) {
            name = (String) cluster.nextElement();
            // For the "almetra" key this prints 1, not a hit count.
            size = ((Vector)idTable.get(name)).size();
            System.out.println(name + " ("+size+") ");
        }
    }
}
