/*
 * Streams a SAX parse of publisher records into the publishers table, with one INSERT each time a
 * publisher element closes. startElement raises a boolean flag for each text-bearing child and
 * resets its buffer, characters appends text to every buffer whose flag is up, and endElement
 * lowers the flags and, at the end of a publisher, writes the collected values. The buffers and
 * flags are instance state shared across these callbacks, so one instance follows one document at
 * a time. A database connection is opened on the first publisher and closed in endDocument, and
 * any warning or error stops the parse.
 */
package org.almetra.uncjournals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.apache.oro.text.perl.Perl5Util;
import org.almetra.config.Config;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Implementation of the SAX ContentHandler callback interface.
 *
 *
 */
public class SherpaHandler extends DefaultHandler {

    /**
     * Each in* flag is true between the start and end tag of its element; characters uses these
     * flags to choose which buffers receive text.
     */
    private boolean inPublisher = false;
    private boolean inName = false;
    private boolean inAlias = false;
    private boolean inHomeURL = false;

    /**
     * Preprints and postprints both contain archiving and restrictions children, so these flags
     * record which parent is open and send the shared child names to the pre* or post* fields.
     */
    private boolean inPreprints = false;
    private boolean inPrearchive = false;
    private boolean inPrerestrictions = false;

    private boolean inPostprints = false;
    private boolean inPostarchive = false;
    private boolean inPostrestrictions = false;

    private boolean inConditions = false;
    private boolean inCondition = false;

    private boolean inCopyright = false;

    private boolean inRomeocolour = false;

    /**
     * Buffers for the current publisher, each becoming one column value of the INSERT done when
     * that publisher closes.
     */
    private String id;
    private String name;
    private String alias;
    private String homeurl;

    private String prearchive;
    private String prerestrictions;
    private String postarchive;
    private String postrestrictions;

    /**
     * Holds all condition texts of one publisher, each followed by a colon.
     */
    private String conditions;
    private String copyright;

    private String romeocolour;

    /**
     * Null until the first publisher closes, then reused by every later insert of the parse until
     * endDocument closes it.
     */
    private Connection dbConn;

    public void setDocumentLocator(Locator locator) {}

    public void startDocument() throws SAXException {}

    /**
     * A failure to close is only printed, so endDocument still returns normally.
     */
    public void endDocument() throws SAXException {
        try {
            if (dbConn != null) dbConn.close();
        } catch (Exception e) {
            System.out.println("Cannot close the connection: " + e.getMessage());
        }
    }

    public void startPrefixMapping(String prefix, String uri)
    throws SAXException {}

    public void endPrefixMapping(String prefix) throws SAXException {}

    public void skippedEntity(String name) throws SAXException {}

    public void ignorableWhitespace(char[] text, int start, int length)
    throws SAXException {}

    public void processingInstruction(String target, String data)
    throws SAXException {}

    /**
     * Doubles each single quote with a Perl-style global substitution, so O'Brien becomes
     * O''Brien; a new Perl5Util is built on each call.
     */
    public String cleanStr(String text) {
        Perl5Util util = new Perl5Util();
        return util.substitute("s/\'/\'\'/g", text);
    }

    public void startElement(String namespaceURI, String localName, String qualifiedName, Attributes atts) throws SAXException {

        if (localName.equals("publisher")) {
            // The id comes from an attribute, which is only available here at the start tag,
            // unlike the child values gathered through characters.
            this.id = atts.getValue("id");
            // a publisher without some elements must not keep the previous publisher's values
            name = alias = homeurl = prearchive = prerestrictions = postarchive = postrestrictions = null;
            conditions = copyright = romeocolour = null;
        }

        this.inPublisher = true;

        // Starting the buffer as an empty string rather than null lets characters append with +=
        // without a leading null text.
        if (localName.equals("name")) {
            name = new String();
            inName = true;
        }

        if (localName.equals("alias")) {
            alias = new String();
            inAlias = true;
        }

        if (localName.equals("homeurl")) {
            homeurl = new String();
            inHomeURL = true;
        }

        if (localName.equals("preprints")) {
            inPreprints = true;
        }

        if (localName.equals("postprints")) {
            inPostprints = true;
        }

        // Preprints is tested first, so if both parent flags were up the text would go to the pre*
        // fields.
        if (localName.equals("archiving")) {
            if (inPreprints) {
                prearchive = new String();
                inPrearchive = true;
            } else if (inPostprints) {
                postarchive = new String();
                inPostarchive = true;
            }
        }

        if (localName.equals("restrictions")) {
            if (inPreprints) {
                prerestrictions = new String();
                inPrerestrictions = true;
            } else if (inPostprints) {
                postrestrictions = new String();
                inPostrestrictions = true;
            }
        }

        if (localName.equals("conditions")) {
            conditions = new String();
            inConditions = true;
        }

        // A condition outside a conditions element raises no flag, so its text is not collected.
        if (localName.equals("condition") && inConditions) {
            inCondition = true;
        }

        if (localName.equals("copyright")) {
            copyright = new String();
            inCopyright = true;
        }

        if (localName.equals("romeocolour")) {
            romeocolour = new String();
            inRomeocolour = true;
        }

    }

    public void endElement(String namespaceURI, String localName, String qualifiedName) throws SAXException {

        if (localName.equals("publisher")) {
            try {
                // The connection is opened once, when the first publisher closes, and kept for all
                // later publishers.
                if (dbConn == null) {
                    Class.forName("com.mysql.jdbc.Driver").newInstance();
                    dbConn = DriverManager.getConnection(Config.UNCJOURNALSDB_STR);
                }
                String sql = "INSERT INTO publishers (id, name, alias, homeurl, prearchive, prerestrictions, ";
                sql += "postarchive, postrestrictions, conditions, copyright, romeocolour) ";
                sql += "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                // Values are bound as parameters, so quotes in publisher text reach the database
                // as they are.
                PreparedStatement st = dbConn.prepareStatement(sql);
                // String.valueOf turns a null field into the text null, so columns 1 to 5, 7 and
                // 11 never receive SQL NULL, while columns 6, 8, 9 and 10 are passed as they are
                // and store NULL when their element was absent.
                st.setString(1, String.valueOf(id));
                st.setString(2, String.valueOf(name));
                st.setString(3, String.valueOf(alias));
                st.setString(4, String.valueOf(homeurl));
                st.setString(5, String.valueOf(prearchive));
                st.setString(6, prerestrictions);
                st.setString(7, String.valueOf(postarchive));
                st.setString(8, postrestrictions);
                st.setString(9, conditions);
                st.setString(10, copyright);
                st.setString(11, String.valueOf(romeocolour));
                st.executeUpdate();
                // Only the statement is closed per publisher; the connection stays open for the
                // next one.
                st.close();
                System.out.println("Record of id " + id + " added.");
            } catch (Exception e) {
                System.out.println("Cannot add a new record: " + e.getMessage());
            }
            inPublisher = false;
        }

        if (localName.equals("name")) {
            inName = false;
        }

        if (localName.equals("alias")) {
            inAlias = false;
        }

        if (localName.equals("homeurl")) {
            inHomeURL = false;
        }

        if (localName.equals("preprints")) {
            inPreprints = false;
        }

        if (localName.equals("postprints")) {
            inPostprints = false;
        }

        // Uses the same preprints-first test as startElement so the flag lowered is the one that
        // was raised; archiving closes before its parent, so the parent flag is still up here.
        if (localName.equals("archiving")) {
            if (inPreprints) {
                inPrearchive = false;
            } else if (inPostprints) {
                inPostarchive = false;
            }
        }

        if (localName.equals("restrictions")) {
            if (inPreprints) {
                inPrerestrictions = false;
            } else if (inPostprints) {
                inPostrestrictions = false;
            }
        }

        // A colon follows every condition, so two conditions A and B are stored as A:B:.
        if (localName.equals("condition")) {
            conditions += ":";
            inCondition = false;
        }

        if (localName.equals("conditions")) {
            inConditions = false;
        }

        if (localName.equals("copyright")) {
            inCopyright = false;
        }

        if (localName.equals("romeocolour")) {
            inRomeocolour = false;
        }

    }

    /**
     * SAX may deliver one element's text across several calls, so each buffer accumulates with +=
     * instead of being assigned.
     */
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (inName) {
            name += new String(ch, start, length);
        }
        if (inAlias) {
            alias += new String(ch, start, length);
        }
        if (inHomeURL) {
            homeurl += new String(ch, start, length);
        }
        if (inPrearchive) {
            prearchive += new String(ch, start, length);
        }
        if (inPostarchive) {
            postarchive += new String(ch, start, length);
        }
        if (inPrerestrictions) {
            prerestrictions += new String(ch, start, length);
        }
        if (inPostrestrictions) {
            postrestrictions += new String(ch, start, length);
        }
        if (inCondition) {
            conditions += new String(ch, start, length);
        }
        if (inCopyright) {
            copyright += new String(ch, start, length);
        }
        if (inRomeocolour) {
            romeocolour += new String(ch, start, length);
        }

    }


    /**
     * Throwing turns even a warning into a SAXException, so any warning ends the parse after its
     * position and message are printed.
     */
    public void warning(SAXParseException exception) throws SAXException {
        inHomeURL = false;
        System.out.println("**Warning**"
				   + "  Line: "
				   + exception.getLineNumber()
				   + " URI: "
				   + exception.getSystemId()
				   + " Message: "
				   + exception.getMessage());
	throw new SAXException("Warning encountered");
    }

    /**
     * Like warning, prints the position and message and then stops the parse.
     */
    public void error(SAXParseException exception) throws SAXException {
        inHomeURL = false;
        System.out.println("**Error**"
				   + "  Line: "
				   + exception.getLineNumber()
				   + " URI: "
				   + exception.getSystemId()
				   + " Message: "
				   + exception.getMessage());
        throw new SAXException("Error encountered");
    }

    public void fatalError(SAXParseException exception) throws SAXException {
        inHomeURL = false;
        System.out.println("**Fatal Error**"
				   + "  Line: "
				   + exception.getLineNumber()
				   + " URI: "
				   + exception.getSystemId()
				   + " Message: "
				   + exception.getMessage());
        throw new SAXException("Fatal Error encountered");
    }
}
