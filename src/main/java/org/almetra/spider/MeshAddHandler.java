/*
 * SAX handler for PubMed article XML that gathers, for each PubmedArticle, the PMID, title,
 * abstract, ArticleDate and MeSH headings. On the article's end tag it writes these onto the
 * metadata row with that pmid. startElement sets an in-flag and starts an empty buffer, characters
 * appends text to every buffer whose flag is set, and endElement clears the flag and adds
 * separators. It shares static state with MeshAdder: count grows once per PMID so the fetch loop
 * knows how far a batch got, and checkdup decides whether rows that already have a title are
 * overwritten. The three error callbacks clear the flags and throw, which ends the parse.
 */
package org.almetra.spider;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.oro.text.perl.Perl5Util;
import org.almetra.config.Config;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class MeshAddHandler extends DefaultHandler {

  /**
   * The in-flags record which elements the parser is inside. characters routes text by these
   * flags, and several can be set at once, such as inMeshHeadingList together with
   * inDescriptorName.
   */
  private boolean inPubmedArticleSet = false;
  private boolean inPubmedArticle = false;
  private boolean inPMID = false;
  private boolean inArticleTitle = false;
  private boolean inAbstractText = false;  
  private boolean inMeshHeadingList = false;
  private boolean inMeshHeading = false;
  private boolean inDescriptorName = false;
  private boolean inDescriptorMajorTopic = false;
  private boolean inQualifierName = false;
  private boolean inQualifierMajorTopic = false;
  private boolean inComment = false;
  private boolean inArticleDate = false;
  private boolean inYear = false;
  private boolean inMonth = false;
  private boolean inDay = false;

  private String pmid;
  private String articleTitle;
  private String abstractText;
  /**
   * meshHeadingList encodes each heading as the descriptor text followed by (Y)! or (N)! for its
   * MajorTopicYN value, then each qualifier followed by (Y): or (N):, then a closing |. A
   * descriptor Humans marked N with a qualifier therapy marked Y gives Humans(N)!therapy(Y):|.
   */
  private String meshHeadingList;
  private String year;
  private String month;
  private String day;
  private String date;

  private Connection dbConn;
  private Perl5Util util = new Perl5Util();

  //============================================================
  // SAX DocumentHandler methods
  //============================================================

  public void startElement (String namespaceURI, String localName, String qualifiedName, Attributes atts)   throws SAXException   {
    
    if (localName.equals("PubmedArticleSet")) {
      // MeshAdder also zeroes count before each fetch. Resetting it at the set's start keeps it a
      // count of articles in this response.
      MeshAdder.count = 0;
      inPubmedArticleSet = true;
    }
    else if (localName.equals("PubmedArticle")) {
      inPubmedArticle = true;
      // nothing of an article cut off by a parse error carries over
      abstractText = null;
      year = null;
    }
    else if (localName.equals("PMID") && !inComment) {
      // Buffers start empty rather than null because characters appends to them, and a parser may
      // deliver one text node over several calls. PMIDs inside CommentIn or CommentOn are not
      // collected.
      pmid = new String();
      inPMID = true;
    }
    else if (localName.equals("ArticleTitle")) {
      articleTitle = new String();
      inArticleTitle = true;
    }
    else if (localName.equals("AbstractText")) {
      // the sections of a structured abstract are joined with a space
      abstractText = abstractText == null ? new String() : abstractText + " ";
      inAbstractText = true;
    }
    else if (localName.equals("MeshHeadingList")) {
      meshHeadingList = new String();
      inMeshHeadingList = true;
    }
    else if (localName.equals("MeshHeading")) {
      inMeshHeading = true;
    }
    else if (localName.equals("DescriptorName")) {
      inDescriptorName = true;
      // MajorTopicYN is read without checking that it is present, so each DescriptorName and
      // QualifierName is expected to carry it. The resulting flag is applied when the element
      // ends.
      if (atts.getValue(atts.getIndex("MajorTopicYN")).equals("Y")) {
        inDescriptorMajorTopic = true;        
      }
      else
        inDescriptorMajorTopic = false;
    }
    else if (localName.equals("QualifierName")) {
      inQualifierName = true;
      if (atts.getValue(atts.getIndex("MajorTopicYN")).equals("Y")) {
        inQualifierMajorTopic = true;
      }
      else
        inQualifierMajorTopic = false;      
    }
    else if (localName.equals("CommentIn") || localName.equals("CommentOn")) {
      // While inside CommentIn or CommentOn, PMID elements are ignored, so pmid holds only the
      // article's own id.
      inComment = true;
    }
    else if (localName.equals("ArticleDate"))
      inArticleDate = true;
    else if (localName.equals("Year") && inArticleDate) {
      // Year, Month and Day are captured only inside ArticleDate; any other dates in the record
      // are ignored.
      year = new String();
      inYear = true;
    }
    else if (localName.equals("Month") && inArticleDate) {
      month = new String();
      inMonth = true;
    }
    else if (localName.equals("Day") && inArticleDate) {
      day = new String();
      inDay = true;
    }
  }

  public void endElement (String namespaceURI, String localName, String qualifiedName)  throws SAXException   {
    
    if (localName.equals("PubmedArticleSet")) {
      inPubmedArticleSet = false;
    }
    else if (localName.equals("PubmedArticle")) {
      try {
        // The connection is opened when the first article finishes and is reused for every later
        // article handled by this instance.
        if (dbConn == null) {
          Class.forName("com.mysql.jdbc.Driver").newInstance();
          dbConn = DriverManager.getConnection(Config.SEARCHDB_STR);
        }
        PreparedStatement st = dbConn.prepareStatement("select * from metadata where pmid=?");
        st.setString(1, pmid);
        ResultSet rs = st.executeQuery();
        // An article is applied only when a row with its pmid already exists. Articles without
        // such a row are logged and never inserted.
        if (rs.next()) {
          // Handle dup
	  if (MeshAdder.checkdup == 0 || rs.getString("title").length() == 0) {
	    // an article without an ArticleDate gets no date
	    if (year != null) date = year + "-" + month + "-" + day;

	    // With checkdup 0, every matching row is overwritten; otherwise only rows whose stored
	    // title is empty are updated. Single quotes in the title and abstract become spaces, as
	    // they do in the MeSH list.
	    articleTitle = util.substitute("s/[']/ /g", articleTitle);
	    if (abstractText != null) abstractText = util.substitute("s/[']/ /g", abstractText);
	    PreparedStatement ust = dbConn.prepareStatement(
	      "update metadata set description=?, mesh=?, title=?, date=? where pmid=?");
	    ust.setString(1, abstractText);
	    // String.valueOf turns an article that had no MeshHeadingList into the text null rather
	    // than an SQL NULL.
	    ust.setString(2, String.valueOf(meshHeadingList));
	    ust.setString(3, articleTitle);
	    // date is still null when the article had no ArticleDate Year, so the column is set to
	    // NULL.
	    ust.setString(4, date);
	    ust.setString(5, pmid);
	    ust.executeUpdate();
	    ust.close();
            
	    System.out.println("record id: " + rs.getInt("id") + " updated (pmid: " + pmid + ")");
	  } else {
	    System.out.println("duplicate found (pmid: " + pmid + ")");
	  }
        } else {
          System.out.println("no update for pmid: " + pmid);
        }
        st.close();
      } catch (Exception e) {
        System.out.println("Cannot add mesh heading: " + e);
      }
      // The per-article fields are cleared whether or not the database step failed, so the next
      // article starts from empty values.
      inPubmedArticle = false;
      abstractText = null;
      meshHeadingList = null;
      articleTitle = null;
      pmid = null;
      year = null;
      month = null;
      day = null;
      date = null;
    }
    else if (localName.equals("PMID") && inPMID) {
      // count grows once for each article's own PMID. MeshAdder reads it after a failed parse to
      // skip past the articles already reached.
      MeshAdder.count++;
      System.out.println("handling item " + MeshAdder.count + " (pmid: " + pmid + ")");
      inPMID = false;
    }
    else if (localName.equals("ArticleTitle") && inArticleTitle) {
      inArticleTitle = false;
    }
    else if (localName.equals("AbstractText")) {
      inAbstractText = false;
    }
    else if (localName.equals("MeshHeadingList") && inMeshHeadingList) {
      // Quotes are replaced only once the whole list has been built.
      meshHeadingList = meshHeadingList.replace('\'', ' ');
      inMeshHeadingList = false;
    }
    else if (localName.equals("MeshHeading") && inMeshHeading) {
      // Each heading ends with |, after its descriptor and qualifier markers.
      meshHeadingList += "|";

      inMeshHeading = false;
    }
    else if (localName.equals("DescriptorName") && inDescriptorName) {
      if (inDescriptorMajorTopic) {
	meshHeadingList += "(Y)!";

      } else {
	meshHeadingList += "(N)!";
      }

      inDescriptorName = false;
    }
    else if ((localName.equals("QualifierName") && inQualifierName)) {
      if (inQualifierMajorTopic) {
	meshHeadingList += "(Y):";
      } else {
	meshHeadingList += "(N):";

      }      
      inQualifierName = false;
    }
    else if ((localName.equals("CommentIn") || localName.equals("CommentOn")) && inComment) {
      inComment = false;
    }
    else if (localName.equals("ArticleDate") && inArticleDate) {
      inArticleDate = false;
    }
    else if (localName.equals("Year") && inYear) {
      inYear = false;
    }
    else if (localName.equals("Month") && inMonth) {
      inMonth = false;
    }
    else if (localName.equals("Day") && inDay) {
      inDay = false;
    }
  }

  public void characters (char[] ch, int start, int length)    throws SAXException   {
    
    if (inPMID && !inComment) {
      // Each chunk is appended, not assigned, and goes to every buffer whose flag is set at that
      // moment.
      pmid += new String(ch, start, length);
    }
    if (inArticleTitle) {
      articleTitle += new String(ch, start, length);
    }
    if (inAbstractText) {
      abstractText += new String(ch, start, length);
    }
    if (inDescriptorName) {
      meshHeadingList += new String(ch, start, length);
    }
    if (inQualifierName) {
      meshHeadingList += new String(ch, start, length);
    }
    if (inYear) {
      year += new String(ch, start, length);
    }
    if (inMonth) {
      month += new String(ch, start, length);
    }
    if (inDay) {
      day += new String(ch, start, length);
    }
  }

  public void warning (SAXParseException exception) throws SAXException   {
    
    // Reset state
    inPubmedArticleSet = false;
    inPubmedArticle = false;
    inPMID = false;
    inArticleTitle = false;
    inAbstractText = false;  
    inMeshHeadingList = false;
    inMeshHeading = false;
    inDescriptorName = false;
    inDescriptorMajorTopic = false;
    inQualifierName = false;
    inQualifierMajorTopic = false;
    inComment = false;
    inArticleDate = false;
    inYear = false;
    inMonth = false;
    inDay = false;
    
    System.out.println("**Warning**  Line: " + exception.getLineNumber() + " URI: " +
                       exception.getSystemId() + " Message: " + exception.getMessage());
    // Throwing here makes even a warning end the parse; MeshAdder catches the exception and
    // resumes after the articles counted so far.
    throw new SAXException("Warning encountered");
  }

  public void error (SAXParseException exception) throws SAXException   {
    
    // Reset state
    inPubmedArticleSet = false;
    inPubmedArticle = false;
    inPMID = false;
    inArticleTitle = false;
    inAbstractText = false;  
    inMeshHeadingList = false;
    inMeshHeading = false;
    inDescriptorName = false;
    inDescriptorMajorTopic = false;
    inQualifierName = false;
    inQualifierMajorTopic = false;
    inComment = false;
    inArticleDate = false;
    inYear = false;
    inMonth = false;
    inDay = false;
    
    System.out.println("**Error**  Line: " + exception.getLineNumber() + " URI: " +
                       exception.getSystemId() + " Message: " + exception.getMessage());
    // Validation problems arrive here too, because MeshAdder turns on dynamic and schema
    // validation.
    throw new SAXException("Error encountered");
  }
  
  public void fatalError (SAXParseException exception) throws SAXException   {
    
    // Reset state
    inPubmedArticleSet = false;
    inPubmedArticle = false;
    inPMID = false;
    inArticleTitle = false;
    inAbstractText = false;  
    inMeshHeadingList = false;
    inMeshHeading = false;
    inDescriptorName = false;
    inDescriptorMajorTopic = false;
    inQualifierName = false;
    inQualifierMajorTopic = false;
    inComment = false;
    inArticleDate = false;
    inYear = false;
    inMonth = false;
    inDay = false;
    
    System.out.println("**Fatal Error**  Line: " + exception.getLineNumber() + " URI: " +
                       exception.getSystemId() + " Message: " + exception.getMessage());
    // As in warning and error, only the in-flags are cleared here, and the text buffers keep their
    // contents.
    throw new SAXException("Fatal Error encountered");
  }
}
