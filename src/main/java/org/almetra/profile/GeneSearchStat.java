/*
 * Profiles, per gene symbol, how the articles returned by a full-text search mention it, and
 * prints one comma-separated line of tallies per gene. main collects genes from kgXref or a file,
 * filters and rewrites each symbol, queries the table named by Config.METADATA_STR and calls
 * count. count zeroes and refills the public static counters, which main prints next. count and
 * main both branch on Config.GENE_TYPE: "human" selects one set of identifier prefixes and
 * counters, and any other value selects a second set.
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

public class GeneSearchStat
{
    /**
     * These are the results of the latest count call. ft* covers rows with the gene in fulltxt but
     * not in title or description, and any* covers rows with it in any field, so ftCnt never
     * exceeds anyCnt. InstCnt fields count occurrences rather than rows.
     */
    public static int ftCnt = 0;
    public static int ftInstCnt = 0;
    public static int anyCnt = 0;
    public static int anyInstCnt = 0;
    /**
     * bothCnt counts rows with the gene in fulltxt and also in title or description. bothNotCnt
     * counts returned rows where the pattern finds the gene in no field.
     */
    public static int bothCnt = 0;
    public static int bothNotCnt = 0;
    public static int ftPnasCnt = 0;
    public static int ftAjpCnt = 0;
    public static int ftAgpCnt = 0;
    public static int ftAjhgCnt = 0;
    /**
     * The Other counters take identifiers matching none of the active prefix set. For either
     * GENE_TYPE, the active site counters plus Other therefore equal ftCnt or anyCnt.
     */
    public static int ftOtherCnt = 0;
    public static int anyPnasCnt = 0;
    public static int anyAjpCnt = 0;
    public static int anyAgpCnt = 0;
    public static int anyAjhgCnt = 0;
    public static int anyOtherCnt = 0;

    //non-human papers
    public static int ftPcCnt = 0;
    public static int ftPpCnt = 0;
    public static int ftGdCnt = 0;
    public static int ftJebCnt = 0;
    public static int anyPcCnt = 0;
    public static int anyPpCnt = 0;
    public static int anyGdCnt = 0;
    public static int anyJebCnt = 0;

    public static void count (ResultSet rs, String gene) throws Exception
    {
        Vector descriptions = new Vector();
        // The gene is matched literally, with no word character right before or after it. For
        // BDNF, "BDNF a BDNF BDNF" yields three matches.
        String reg = "(?<!\\w)" + Pattern.quote (gene) + "(?!\\w)";
        // There is no CASE_INSENSITIVE flag, so only the exact case matches. Since main uppercases
        // every gene, "Bdnf" in the text does not count for BDNF.
        Pattern pattern = Pattern.compile (reg);
        ftCnt = 0;
        ftInstCnt = 0;
        anyCnt = 0;
        anyInstCnt = 0;
        bothCnt = 0;
        bothNotCnt = 0;
        ftPnasCnt = 0;
        ftAjpCnt = 0;
        ftAgpCnt = 0;
        ftAjhgCnt = 0;
        ftOtherCnt = 0;
        anyPnasCnt = 0;
        anyAjpCnt = 0;
        anyAgpCnt = 0;
        anyAjhgCnt = 0;
        anyOtherCnt = 0;

        ftPcCnt = 0;
        ftPpCnt = 0;
        ftGdCnt = 0;
        ftJebCnt = 0;

        anyPcCnt = 0;
        anyPpCnt = 0;
        anyGdCnt = 0;
        anyJebCnt = 0;

        rs.beforeFirst ();
        while (rs.next())
        {
            // Columns are read by position, so they follow the SELECT order in main: title,
            // description, fulltxt, identifier. Reordering that list changes what these reads
            // return.
            String title = rs.getString (1);
            Matcher titleMatcher = pattern.matcher (title);
            boolean matchTitle = titleMatcher.find ();

            String description = rs.getString (2);
            Matcher descriptionMatcher = pattern.matcher (description);
            boolean matchDescription = descriptionMatcher.find ();
            // A row whose description contains the gene and repeats an earlier one is skipped
            // before any counter moves, bothCnt included. Descriptions without the gene are still
            // recorded but never cause a skip.
            if (matchDescription && descriptions.contains (description))
            {
                continue;
            }
            descriptions.add (description);

            String fulltxt = rs.getString (3);    
            Matcher fulltxtMatcher = pattern.matcher (fulltxt);
            boolean matchFulltxt = fulltxtMatcher.find ();
            String identifier = rs.getString (4);

            if (!matchTitle && !matchDescription && matchFulltxt)
            {
                ftCnt++;
                // Rewinds past the occurrence that find consumed, so fulltxt "BDNF x BDNF" adds 2
                // to ftInstCnt.
                fulltxtMatcher.reset ();
                while (fulltxtMatcher.find ())
                {
                    ftInstCnt++;
                }
                // For "human", four prefixes are tested in order, the first hit wins, and the rest
                // go to ftOtherCnt. Any other GENE_TYPE uses the prefix list in the else branch.
                if (Config.GENE_TYPE.equals ("human"))
                {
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
                    else
                    {
                        ftOtherCnt++;
                    }
                }
                else
                {
                    // The first prefix is shared with the human list, so ftPnasCnt is filled in
                    // either mode.
                    if (identifier.startsWith ("http://www.pnas.org"))
                    {
                        ftPnasCnt++;
                    }
                    else if (identifier.startsWith ("http://www.plantcell.org"))
                    {
                        ftPcCnt++;
                    }
                    else if (identifier.startsWith ("http://www.plantphysiol.org"))
                    {
                        ftPpCnt++;
                    }
                    else if (identifier.startsWith ("http://www.genesdev.org"))
                    {
                        ftGdCnt++;
                    }
                    else if (identifier.startsWith ("http://jxb.oupjournals.org"))
                    {
                        ftJebCnt++;
                    }
                    else
                    {
                        ftOtherCnt++;
                    }
                }
            }
            if (matchTitle || matchDescription || matchFulltxt)
            {
                anyCnt++;
                // All three matchers are rewound so their first hits count. One title hit and two
                // description hits add 3 to anyInstCnt.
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
                
                if (Config.GENE_TYPE.equals ("human"))
                {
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
                    else
                    {
                        anyOtherCnt++;
                    }
                }
                else
                {
                    if (identifier.startsWith ("http://www.pnas.org"))
                        anyPnasCnt++;
                    else if (identifier.startsWith ("http://www.plantcell.org"))
                    {
                        anyPcCnt++;
                    }
                    else if (identifier.startsWith ("http://www.plantphysiol.org"))
                    {
                        anyPpCnt++;
                    }
                    else if (identifier.startsWith ("http://www.genesdev.org"))
                    {
                        anyGdCnt++;
                    }
                    else if (identifier.startsWith ("http://jxb.oupjournals.org"))
                    {
                        anyJebCnt++;
                    }
                    else
                    {
                        anyOtherCnt++;
                    }
                }
            }
            // This check is independent of the branches above. A row can add to both bothCnt and
            // anyCnt, but never to both bothCnt and ftCnt.
            if ((matchTitle || matchDescription) && matchFulltxt)
            {
                bothCnt++;
            }
            // For gene BDNF, a returned row whose fields hold it only as "bdnf", or only inside
            // "BDNF2", lands here. This is because the pattern is case-sensitive and rejects
            // adjacent word characters.
            if (!matchTitle && !matchDescription && !matchFulltxt)
            {
                bothNotCnt++;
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
        if (args.length < 1)
        {
            String sql = "SELECT DISTINCT geneSymbol FROM kgXref";
            ResultSet rs = stmt.executeQuery (sql);
            rs.beforeFirst ();
            while (rs.next ())
            {
                genes.add (rs.getString (1).toUpperCase ());
            }
        }
        else
        {
            BufferedReader gIn =
                new BufferedReader (new FileReader (args[0]));
            String gene = null;
            while ((gene = gIn.readLine ()) != null)
            {
                // "#" lines are ignored. Other lines need at least two whitespace-separated
                // tokens, the second being the gene, or nextToken throws NoSuchElementException.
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
            // Filtering sees the symbol before the substitutions below. Symbols under 3
            // characters, all-digit symbols, and symbols containing "(" or "{" are skipped, e.g.
            // "AB" or "123".
            if (gene.length () < 3 || !util.match ("m/\\D/i", gene) || 
                util.match ("m/[({]/", gene)) continue;
            // Each comma, colon and whitespace character becomes a hyphen, e.g. "ABC:1" becomes
            // "ABC-1" and "X Y" becomes "X-Y". The rewritten symbol is the one the query, the
            // pattern and the printed line use.
            gene = util.substitute ("s/[,:]/-/g", gene);
            gene = util.substitute ("s/\\s/-/g", gene);
            // The table name comes from Config and is concatenated into the SQL, because JDBC
            // parameters bind only values, not identifiers.
            String sql = "SELECT title, description, fulltxt, identifier FROM " +
                Config.METADATA_STR + " WHERE";
            sql += " MATCH (";
            sql += "title, description, fulltxt";
            sql += ") AGAINST (?";
            sql += " IN BOOLEAN MODE)";
            sql += " AND length(description) > 0";
            PreparedStatement pstmt = dbConn.prepareStatement (sql);
            // The boolean-mode search requires the quoted gene phrase, e.g. +"ABC-1", and has no
            // other term.
            pstmt.setString (1, "+\"" + gene + "\"");
            ResultSet rs = pstmt.executeQuery ();
            count (rs, gene);
            pstmt.close ();
            System.out.print (gene + ": " + ftCnt + "," + anyCnt + "," +
                              ftInstCnt + "," + anyInstCnt + ",");
            // After the four leading totals come bothCnt and bothNotCnt, then ft/any pairs per
            // site in count's test order: four pairs for "human", five for any other GENE_TYPE.
            System.out.print (bothCnt + "," + bothNotCnt + ",");
            if (Config.GENE_TYPE.equals ("human"))
            {
                System.out.print (ftPnasCnt + "," + anyPnasCnt + "," +
                                  ftAjpCnt + "," + anyAjpCnt + ",");
                System.out.print (ftAgpCnt + "," + anyAgpCnt + "," +
                                  ftAjhgCnt + "," + anyAjhgCnt + ",");
            }
            else
            {
                System.out.print (ftPnasCnt + "," + anyPnasCnt + "," +
                                  ftPcCnt + "," + anyPcCnt + ",");
                System.out.print (ftPpCnt + "," + anyPpCnt + "," +
                                  ftGdCnt + "," + anyGdCnt + ",");
                System.out.print (ftJebCnt + "," + anyJebCnt + ",");
            }
            // The Other pair always ends the line, so a human line has 16 numbers and a line for
            // any other GENE_TYPE has 18.
            System.out.println (ftOtherCnt + "," + anyOtherCnt);
        }
        System.out.println ("Done with profiling!");
    }
}
