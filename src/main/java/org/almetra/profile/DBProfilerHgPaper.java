/*
 * Counts, per gene symbol, the articles that mention the gene together with schizophrenia, and
 * prints one line of comma-separated tallies for each gene. main gathers the genes, runs one
 * full-text search per gene and passes the rows to count. count zeroes and refills the public
 * static counters, and main prints them straight afterwards. Matching rows are tallied twice: once
 * among rows matching only in fulltxt, and once among rows matching in any field, each split by
 * identifier prefix.
 */
package org.almetra.profile;

import java.io.BufferedReader;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.oro.text.perl.Perl5Util;
import org.almetra.config.Config;

public class DBProfilerHgPaper
{
    /**
     * These hold the results of the latest count call. ft* covers rows where the gene is in
     * fulltxt but not in title or description, and any* covers rows where it is in any of the
     * three, so ftCnt never exceeds anyCnt. The InstCnt fields count occurrences rather than rows.
     */
    public static int ftCnt = 0;
    public static int ftInstCnt = 0;
    public static int anyCnt = 0;
    public static int anyInstCnt = 0;
    /**
     * These split ftCnt and anyCnt by identifier prefix. The first matching prefix wins, and an
     * identifier with none of the four prefixes adds to no site counter.
     */
    public static int ftPnasCnt = 0;
    public static int ftAjpCnt = 0;
    public static int ftAgpCnt = 0;
    public static int ftAjhgCnt = 0;
    public static int anyPnasCnt = 0;
    public static int anyAjpCnt = 0;
    public static int anyAgpCnt = 0;
    public static int anyAjhgCnt = 0;

    public static void count (ResultSet rs, String gene) throws Exception
    {
        Vector descriptions = new Vector();
        // The gene is matched literally, with no word character right before or after it. For
        // BDNF, "BDNF a BDNF BDNF" yields three matches.
        String reg = "(?<!\\w)" + Pattern.quote (gene) + "(?!\\w)";
        Pattern pattern = Pattern.compile (reg, Pattern.CASE_INSENSITIVE);
        ftCnt = 0;
        ftInstCnt = 0;
        anyCnt = 0;
        anyInstCnt = 0;
        ftPnasCnt = 0;
        ftAjpCnt = 0;
        ftAgpCnt = 0;
        ftAjhgCnt = 0;
        anyPnasCnt = 0;
        anyAjpCnt = 0;
        anyAgpCnt = 0;
        anyAjhgCnt = 0;
        rs.beforeFirst ();
        while (rs.next())
        {
            String title = rs.getString ("title");
            Matcher titleMatcher = pattern.matcher (title);
            boolean matchTitle = titleMatcher.find ();
            String description = rs.getString ("description");
            Matcher descriptionMatcher = pattern.matcher (description);
            boolean matchDescription = descriptionMatcher.find ();
            // A row whose description contains the gene and repeats one already seen is dropped
            // entirely, so two rows sharing the text "BDNF levels fell" count once. Descriptions
            // lacking the gene never trigger a skip, though they are still recorded below.
            if (matchDescription && descriptions.contains (description))
            {
                continue;
            }
            descriptions.add (description);
            String fulltxt = rs.getString ("fulltxt");    
            Matcher fulltxtMatcher = pattern.matcher (fulltxt);
            boolean matchFulltxt = fulltxtMatcher.find ();
            String identifier = rs.getString ("identifier");
            // This branch is for fulltext-only rows, so the gene must be absent from both title
            // and description.
            if (!matchTitle && !matchDescription && matchFulltxt)
            {
                ftCnt++;
                // find above already consumed the first occurrence, so reset rewinds before
                // counting; fulltxt "BDNF x BDNF" adds 2 to ftInstCnt, not 1.
                fulltxtMatcher.reset ();
                while (fulltxtMatcher.find ())
                {
                    ftInstCnt++;
                }
                if (identifier.startsWith ("http://www.pnas.org"))
                {
                    ftPnasCnt++;
                }
                else if (identifier.startsWith ("http://ajp.psychiatryonline.org"))
                {
                    ftAjpCnt++;
                }
                else if (identifier.startsWith ("http://archpsyc.ama-assn.org"))
                {
                    ftAgpCnt++;
                }
                else if (identifier.startsWith ("http://www.journals.uchicago.edu"))
                {
                    ftAjhgCnt++;
                }
            }
            if (matchTitle || matchDescription || matchFulltxt)
            {
                anyCnt++;
                // All three matchers are rewound for the same reason. One title hit plus two
                // description hits and none in fulltxt add 3 to anyInstCnt.
                titleMatcher.reset ();
                descriptionMatcher.reset ();
                fulltxtMatcher.reset ();
                while (titleMatcher.find ())
                {
                    anyInstCnt++;
                }
                while (descriptionMatcher.find ())
                {
                    anyInstCnt++;
                }
                while (fulltxtMatcher.find ())
                {
                    anyInstCnt++;
                }
                if (identifier.startsWith ("http://www.pnas.org"))
                    anyPnasCnt++;
                else if (identifier.startsWith ("http://ajp.psychiatryonline.org"))
                {
                    anyAjpCnt++;
                }
                else if (identifier.startsWith ("http://archpsyc.ama-assn.org"))
                {
                    anyAgpCnt++;
                }
                else if (identifier.startsWith ("http://www.journals.uchicago.edu"))
                {
                    anyAjhgCnt++;
                }
            }
        }
    }
    
    public static void log (String entry)
    {
        System.out.println (new Date() + ":" + entry);
    }

    public static void main (String[] args) throws Exception
    {
        Connection dbConn = null;
        Vector genes = new Vector();
        Perl5Util util = new Perl5Util ();
        Class.forName("com.mysql.jdbc.Driver").newInstance();
        dbConn = DriverManager.getConnection(Config.SEARCHDB_STR);
        Statement stmt = dbConn.createStatement ();
        // With no argument, every distinct geneSymbol in kgXref is profiled; otherwise the file
        // named by args[0] supplies the genes.
        if (args.length < 1)
        {
            String sql = "SELECT DISTINCT geneSymbol FROM kgXref";
            ResultSet rs = stmt.executeQuery (sql);
            rs.beforeFirst ();
            while (rs.next ())
            {
                genes.add (rs.getString ("geneSymbol").toUpperCase ());
            }
        }
        else
        {
            BufferedReader gIn =
                new BufferedReader (new FileReader (args[0]));
            String gene = null;
            while ((gene = gIn.readLine ()) != null)
            {
                // Lines starting with "#" are skipped. Any other line needs at least two
                // whitespace-separated tokens, the second being the gene, or nextToken throws
                // NoSuchElementException.
                if (gene.startsWith ("#")) continue;
                StringTokenizer st = new StringTokenizer (gene);
                st.nextToken ();
                gene = st.nextToken ().toUpperCase ();
                if (genes.contains (gene)) continue;
                genes.add (gene);
            }
        }

        for (int i = 0; i < genes.size (); i++)
        {
            String gene = (String)genes.get (i);
            // Skips symbols under 3 characters, all-digit symbols (no \D match) and symbols
            // containing "(" or "{". "AB" and "123" are skipped, while "A2M" is kept.
            if (gene.length () < 3 || !util.match ("m/\\D/i", gene) || 
                util.match ("m/[({]/", gene)) continue;
            
            String sql = "SELECT id, title, description, fulltxt, identifier FROM metadata WHERE";
            sql += " MATCH (";
            sql += "title, description, fulltxt";
            sql += ") AGAINST (?";
            sql += " IN BOOLEAN MODE)";
            sql += " AND length(description) > 0";
            PreparedStatement pstmt = dbConn.prepareStatement (sql);
            // In boolean mode both terms carry +, so a row needs the quoted gene phrase and the
            // word schizophrenia, e.g. +"BDNF" +schizophrenia.
            pstmt.setString (1, "+\"" + gene + "\" +schizophrenia");
            ResultSet rs = pstmt.executeQuery ();
            count (rs, gene);
            pstmt.close ();
            // The line format is gene: ftCnt,anyCnt,ftInstCnt,anyInstCnt, then ft/any pairs for
            // the four prefixes in the order count tests them, twelve numbers in all.
            System.out.print (gene + ": " + ftCnt + "," + anyCnt + "," +
                              ftInstCnt + "," + anyInstCnt + ",");
            System.out.print (ftPnasCnt + "," + anyPnasCnt + "," +
                              ftAjpCnt + "," + anyAjpCnt + ",");
            System.out.println (ftAgpCnt + "," + anyAgpCnt + "," +
                                ftAjhgCnt + "," + anyAjhgCnt);
        }
        System.out.println ("Done with profiling!");
    }
}
