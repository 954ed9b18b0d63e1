/*
 * Represents one Dublin Core metadata record as a positional list whose indices are the DC_
 * constants, and formats parts of it for display. The constants fix the order in which Meta's
 * queries copy columns into value, so index i holds column i+1. The first sixteen are the core
 * fields; full text and MeSH follow only in records loaded with the FT variants. init must run
 * before dcName is read, because the array starts out holding nulls. shrinkFullTxt picks a window
 * of the full text near a query term, and formatMesh turns a stored MeSH string into one readable
 * line.
 */
package org.almetra.core;

import java.util.List;
import java.util.StringTokenizer;

public class DC {
    /**
     * Number of core fields, DC_ID through DC_TYPE, that getRecords and getRecord load.
     */
    public static int DCN = 16;
    /**
     * Core fields plus DC_FULLTXT and DC_MESH; this is the size of dcName and of records from the
     * FT loaders.
     */
    public static int DCN_FT = 18;
    public static int DC_ID = 0;
    public static int DC_TITLE = 1;
    public static int DC_SUBJECT = 2;
    public static int DC_CREATOR = 3;
    public static int DC_SOURCE = 4;
    public static int DC_DESCRIPTION = 5;
    public static int DC_RELATION = 6;
    public static int DC_CONTRIBUTOR = 7;
    public static int DC_FORMAT = 8;
    public static int DC_IDENTIFIER = 9;
    public static int DC_LANGUAGE = 10;
    public static int DC_COVERAGE = 11;
    public static int DC_RIGHTS = 12;
    public static int DC_PUBLISHER = 13;
    public static int DC_DATE = 14;
    public static int DC_TYPE = 15;
    public static int DC_FULLTXT = 16;
    public static int DC_MESH = 17;

    public static int MAXLEN = 500; // max. length for abstract.
    /**
     * Indexed by the DC_ constants and null until init runs; Meta.main lowercases these names to
     * build field-qualified query clauses.
     */
    public static final String[] dcName = new String[DCN_FT];

    /** fills in the field names */
    public static void init() {
        dcName[DC_ID] = "Id";
        dcName[DC_TITLE] = "Title";
        dcName[DC_SUBJECT] = "Subject";
        dcName[DC_CREATOR] = "Creator";
        dcName[DC_SOURCE] = "Source";
        dcName[DC_DESCRIPTION] = "Description";
        dcName[DC_RELATION] = "Relation";
        dcName[DC_CONTRIBUTOR] = "Contributor";
        dcName[DC_FORMAT] = "Format";
        dcName[DC_IDENTIFIER] = "Identifier";
        dcName[DC_LANGUAGE] = "Language";
        dcName[DC_COVERAGE] = "Coverage";
        dcName[DC_RIGHTS] = "Rights";
        dcName[DC_PUBLISHER] = "Publisher";
        dcName[DC_DATE] = "Date";
        dcName[DC_TYPE] = "Type";
        dcName[DC_FULLTXT] = "Fulltxt";
        dcName[DC_MESH] = "Mesh";
    }

    // step is used by Meta record retrieval
    public static int STEP = 1000;

    /**
     * One entry per field in DC_ constant order; an entry is null where the database column is
     * NULL.
     */
    public List value;

    /** extracts a portion of full-text */
    public String shrinkFullTxt(String queryStr) {
        String fulltxt, fulltxt_lo, temp;
        int len, pos = 0, last;
        StringTokenizer st1, st2;

        st1 = null;

        // Needs a record loaded with DCN_FT fields; with only the DCN core fields, index
        // DC_FULLTXT is past the end of the list and get throws.
        fulltxt = (String)value.get(DC_FULLTXT);

        if (fulltxt == null)
            return "";

        fulltxt_lo = fulltxt.toLowerCase();
        len = fulltxt.length();

        // to ensure the highlighted (by query terms) sentence is here
        if (queryStr != null) {
            // The query is lowercased and matched against the lowercased text, so the search
            // ignores case while the returned slice keeps its original case.
            queryStr = queryStr.toLowerCase();
            if (queryStr.startsWith("(") && queryStr.endsWith(")"))
                queryStr = queryStr.substring(1, queryStr.length()-1);

            // Splits on the first operator kind found, checked in the order OR, AND, space; for
            // example "(akt1 or kinase)" loses its parentheses and yields the tokens "akt1" and
            // "kinase".
            if (queryStr.indexOf(" or ") != -1)
                st1 = new StringTokenizer(queryStr.replace(" or ", "\n"), "\n");
            else if (queryStr.indexOf(" and ") != -1)
                st1 = new StringTokenizer(queryStr.replace(" and ", "\n"), "\n");
            else if (queryStr.indexOf(" ") != -1)
                st1 = new StringTokenizer(queryStr, " ");

            if (st1 != null) {
                while (st1.hasMoreTokens()) {
                    temp = st1.nextToken();
                    temp = temp.toLowerCase();
                    // A leading + or - is dropped so that only the word itself is searched.
                    if (temp.startsWith("+") || temp.startsWith("-"))
                        temp = temp.substring(1);

                    // Quotes act as delimiters, so only the first piece of the token between or
                    // outside quotes is looked up.
                    st2 = new StringTokenizer(temp, "\"");
                    if (st2.hasMoreTokens()) {
                        pos = fulltxt_lo.indexOf(st2.nextToken());
                    }
                    // only pick up one term, the first one found
                    if (pos != -1)
                         break;
                }
            } else { // single token there
                // With no space or operator, the whole query is one term, still cut at quotes.
                st2 = new StringTokenizer(queryStr, "\"");

                if (st2.hasMoreTokens()) {
                    pos = fulltxt_lo.indexOf(st2.nextToken());
                }
            }
        }

        // check for boundary condition
        if (pos < 0 || pos > len)
            pos = 0;

        // Takes a window of at most MAXLEN characters starting at the match; for example pos 1200
        // in a 1400-character text gives 200 characters, and no match (pos -1) has already been
        // reset to start at 0.
        last = Math.min(len, pos+MAXLEN);

        return fulltxt.substring(pos, last);
    }

    /** formats a MeSH string for display */
    public String formatMesh(String meshStr, boolean majorOn) {
        String term, temp;
        StringTokenizer st1, st2, st3;

        temp = "";

        // Entries are split on '|', the main heading sits before '!', and its subheadings after it
        // are split on ':'; text after a second '!' is ignored. For example,
        // "Neoplasms!genetics:metabolism|" becomes " -- Neoplasms -- genetics -- metabolism ".
        st1 = new StringTokenizer(meshStr, "|");
        while (st1.hasMoreTokens()) {
            String entry = st1.nextToken();
            // skip blank
            if (entry.length() == 0)
                continue;

            st2 = new StringTokenizer(entry, "!");
            if (st2.hasMoreTokens()) {
                // mesh term
                term = st2.nextToken();
                // With majorOn, each heading and subheading loses its last three characters, so
                // every term must be at least three characters long or substring throws.
                if (majorOn)
                    term = term.substring(0, term.length()-3);
                temp += " -- " + term;
            }

            if (st2.hasMoreTokens()) {
                // subheadings
                term = st2.nextToken();
                st3 = new StringTokenizer(term, ":");
                while (st3.hasMoreTokens()) {
                    term = st3.nextToken();
                    if (majorOn)
                        term = term.substring(0, term.length() - 3);
                    temp += " -- " + term;
                }
            }
            // The trailing space separates entries in the returned string.
            temp += " ";
        }

        return temp;
    }
}
