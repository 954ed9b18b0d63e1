/*
 * Downloads full-text PDFs of PubMed articles for one journal per config line and stores each
 * article's text, title, abstract, URL and PMID in the metadata table. main reads each non-comment
 * config line, builds a Fetcher thread from its fields and joins it before reading the next, so
 * journals run one after another. run searches PubMed through the NCBI E-utilities esearch call
 * with server-side history and pages through the hits with efetch. For each record it builds an
 * article URL from its doi, pubmed or pii id, downloads and strips the PDF, and inserts a row over
 * one JDBC connection that is closed at the end. The start field doubles as a running count of
 * handled articles for the log.
 */
package org.almetra.spider;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.almetra.config.Config;
import org.pdfbox.pdfparser.PDFParser;
import org.pdfbox.pdmodel.PDDocument;
import org.pdfbox.util.PDFTextStripper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Fetch articles specified by the configuration file and store them in a
 * MySQL database.
 * 
 */
public class Fetcher extends Thread
{
  /**
   * start and end are zero-based hit positions, because main subtracts one from the config values.
   * step is the number of records asked for per efetch request, interval is the pause in
   * milliseconds, and checkdup set to 1 turns on the PMID duplicate check. run changes start, end
   * and step as it goes.
   */
  int start, end, step, interval, checkdup;
  /**
   * journalName is put into the search term as it is, and is also compared with fixed values to
   * pick per-journal URL rules. journalUrl and journalUrlEnd wrap a doi or pii path.
   */
  String journalName, journalUrl, journalUrlEnd;
  /**
   * Prefix and suffix for URLs built from volume, issue and first page; empty unless the config
   * line has the two optional trailing fields.
   */
  String journalUrlAlt, journalUrlAltEnd;

  /**
   * Copies the parsed config fields in order; nothing is fetched until the thread is started.
   */
  Fetcher (int s, int e, int st, String jn, String ju, String jue, int iv, int cd, String jua, String juae)
  { 
    start = s;
    end = e;
    step = st;
    journalName = jn;
    journalUrl = ju;
    journalUrlEnd = jue;
    interval = iv;
    checkdup = cd;
    journalUrlAlt = jua;
    journalUrlAltEnd = juae;
  }
  
  /**
   * Any exception not caught by the per-article handlers ends the whole journal run and is only
   * logged; the finally block still closes the database connection.
   */
  public void run ()
  {
    Connection dbConn = null;
    try
    {
      URLConnection conn;
      InputStream is;
      DocumentBuilderFactory dbf;
      DocumentBuilder db;
      Document xmlDoc;
      
      String articlePath = new String ();
      PDDocument pdfDoc = new PDDocument ();
      PDFTextStripper stripper = new PDFTextStripper ();
      
      // Loading the MySQL driver class registers it with DriverManager, so the connection string
      // from Config can be resolved.
      Class.forName ("com.mysql.jdbc.Driver").newInstance ();
      dbConn = DriverManager.getConnection (Config.SEARCHDB_STR);

      // usehistory=y keeps the result set on the NCBI server. The reply gives the hit count plus
      // the WebEnv and QueryKey that later efetch calls use to page through it. The [ta] tag
      // limits the term to the journal title abbreviation field.
      URL esearchURL = new URL ("http://eutils.ncbi.nlm.nih.gov/entrez/eutils/esearch.fcgi?db=pubmed&term=" + journalName + 
                                "[ta]&usehistory=y");
      conn = esearchURL.openConnection();
      is = conn.getInputStream();
      
      dbf = DocumentBuilderFactory.newInstance();
      // Stops the parser from resolving external entities declared in the response and from
      // loading an external DTD.
      dbf.setFeature ("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature ("http://xml.org/sax/features/external-parameter-entities", false);
      dbf.setFeature ("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      db = dbf.newDocumentBuilder();
      xmlDoc = db.parse(is);
      is.close ();
      
      // These lookups expect Count, WebEnv and QueryKey elements with text in the esearch reply. A
      // count of zero makes end -1 below, so the paging loop never runs.
      int count = Integer.parseInt (xmlDoc.getElementsByTagName ("Count").item (0).getFirstChild ().getNodeValue ());
      String webEnv = xmlDoc.getElementsByTagName ("WebEnv").item (0).getFirstChild ().getNodeValue ();
      int query_key = Integer.parseInt (xmlDoc.getElementsByTagName ("QueryKey").item (0).getFirstChild ().getNodeValue ());
      
      // A negative end, which a config end of 0 produces, means through the last hit. An end at or
      // above count is pulled back to count - 1.
      if (end < 0)
        end = count - 1;
      else if (end >= count)
        end = count - 1;
      
      for (int retstart = start; retstart <= end; retstart = retstart + step)
      {
        // Trace with start 0, end 24 and step 10: the passes at 0 and 10 fetch ten records each.
        // At 20 the next batch would pass 24, so step becomes 1 and positions 20 through 24 are
        // then fetched one per request.
        if (retstart + step > end && step > 1)
          step = 1;
        
        log ("Fetch a list of articles...");
        URL efetchURL = new URL ("http://eutils.ncbi.nlm.nih.gov/entrez/eutils/efetch.fcgi?db=pubmed&WebEnv=" + webEnv +
                                 "&query_key=" + query_key + "&retstart=" + retstart + "&retmax=" + step + "&retmode=xml");
        conn = efetchURL.openConnection();
        is = conn.getInputStream();
      
        // The efetch reply is parsed with the same entity and DTD settings as the esearch reply.
        dbf = DocumentBuilderFactory.newInstance();
        dbf.setFeature ("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature ("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature ("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        db = dbf.newDocumentBuilder();
        xmlDoc = db.parse(is);
        is.close ();
      
        // Entries are paired by position i across these lists, so this relies on each article
        // yielding exactly one element of every tag. Volume, issue, pages and abstract may be
        // missing or repeated, so they are looked up within the article's own element.
        NodeList pubmedArticleNodeList = xmlDoc.getElementsByTagName ("PubmedArticle");
        NodeList articleListNodeList = xmlDoc.getElementsByTagName ("ArticleIdList");
        NodeList medlineCitationNodeList = xmlDoc.getElementsByTagName ("MedlineCitation");
        NodeList statusNodeList = xmlDoc.getElementsByTagName ("PublicationStatus");
        NodeList titleNodeList = xmlDoc.getElementsByTagName ("ArticleTitle");
        
        // The loop bound is the number of ArticleIdList elements in this batch.
        int numArticle = articleListNodeList.getLength ();
        log ("Process " + numArticle + " article(s)...");
      
        for (int i = 0; i < numArticle; i++)
        {
          Node articleListNode = articleListNodeList.item (i);
          NodeList articleNodeList = articleListNode.getChildNodes ();
          Element pubmedArticleNode = (Element) pubmedArticleNodeList.item (i);
          NodeList volNodeList = pubmedArticleNode.getElementsByTagName ("Volume");
          NodeList issueNodeList = pubmedArticleNode.getElementsByTagName ("Issue");
          NodeList pgnNodeList = pubmedArticleNode.getElementsByTagName ("MedlinePgn");
          NodeList abstractNodeList = pubmedArticleNode.getElementsByTagName ("AbstractText");
          log ("Check article status");
            
          // An empty PublicationStatus leaves pubStatus empty, which sends the article down the
          // non-ahead-of-print branch.
          String pubStatus = "";
          Node statusNode = statusNodeList.item (i);
          if (statusNode.hasChildNodes ())
            pubStatus = statusNode.getFirstChild ().getNodeValue ();

          int numArticleID = articleNodeList.getLength ();
          // These flags record which id type built urlStr. Each branch below needs the other two
          // flags to be 0, so once one id type has been used, ids of the other types are passed
          // over.
          int doiArticle = 0;
          int pubmedArticle = 0;
          int piiArticle = 0;
          String urlStr = "";
          // Odd child indices hold the ArticleId elements; the others are whitespace text nodes
          for (int j = 1; j < numArticleID; j = j + 2)
          {
            Node articleNode = articleNodeList.item (j);
            NamedNodeMap nodeMap = articleNode.getAttributes ();
            Node attr = nodeMap.getNamedItem ("IdType");
            
            // Ahead-of-print articles can only get a doi-based URL. All other articles use their
            // pubmed or pii id, and the American Journal of Human Genetics is excluded from both
            // the doi and the pubmed route.
            if (pubStatus.equals ("aheadofprint"))
            {
              if (attr.getNodeValue ().equals ("doi") &&
                  !journalName.equals ("american+journal+of+human+genetics") &&
                   pubmedArticle == 0 && piiArticle == 0)
              {
                log ("Use doi to build url");
                doiArticle = 1;
                articlePath = articleNode.getFirstChild ().getNodeValue ();
                int pos = articlePath.indexOf ('/');
                // The part of the doi from the first '/' on becomes the path, so "10.1/abc.123"
                // gives "/abc.123".
                articlePath = articlePath.substring (pos);
                // For this journal the path is cut to begin at "eri", or else at "erh"; when
                // neither is present, this id is passed over and the next ArticleId is examined.
                if (journalName.equals ("journal+of+experimental+botany"))
                {
                  pos = articlePath.indexOf ("eri");
                  if (pos == -1)
                    pos = articlePath.indexOf ("erh");
                  if (pos == -1)
                  {
                    log ("Invalid article path");
                    continue;
                  }
                  else
                    articlePath = "/" + articlePath.substring (pos);
                }
                // For pnas only what follows the first '.' is kept, so "/abc.123" becomes "/123".
                if (journalName.equals ("pnas"))
                {
                  pos = articlePath.indexOf (".");
                  if (pos == -1)
                  {
                    log ("Invalid article path");
                    continue;
                  }
                  else
                    articlePath = "/" + articlePath.substring (pos + 1);
                }
                urlStr = journalUrl + articlePath + journalUrlEnd;
              }
            }
            else
            {
              // A pubmed id builds the URL from the first Volume, Issue and MedlinePgn inside this
              // article. pubmedArticle is set even when one of those is missing, and in that case
              // urlStr stays empty.
              if (attr.getNodeValue ().equals ("pubmed") &&
                  !journalName.equals ("american+journal+of+human+genetics") &&
                  doiArticle == 0 && piiArticle == 0)
              {
                log ("Use pubmed to build url");
                pubmedArticle = 1;
                Node volNode = volNodeList.item (0);
                if (volNode != null && volNode.hasChildNodes ())
                {
                  String volume = volNode.getFirstChild ().getNodeValue ();
                  Node issueNode = issueNodeList.item (0);
                  if (issueNode != null && issueNode.hasChildNodes ())
                  {
                    String issue = issueNode.getFirstChild ().getNodeValue ();
                    Node pgnNode = pgnNodeList.item (0);
                    if (pgnNode != null && pgnNode.hasChildNodes ())
                    {
                      String medlinepgn = pgnNode.getFirstChild ().getNodeValue ();
                      // Only the first page is kept, so a MedlinePgn of "123-130" gives "123".
                      int pos = medlinepgn.indexOf ("-");
                      if (pos != -1)
                        medlinepgn = medlinepgn.substring (0, pos);
                      urlStr = journalUrlAlt + "/" + volume + "/" + issue + "/" + medlinepgn + journalUrlAltEnd;
                    }
                  }
                }
              }
              else if (attr.getNodeValue ().equals ("pii") &&
                       doiArticle == 0 && pubmedArticle == 0)
              {
                log ("Use pii to build url");
                // pnas articles never use a pii id.
                if (journalName.equals ("pnas"))
                  log ("Skip pii for pnas");
                else
                {
                  piiArticle = 1;
                  articlePath = articleNode.getFirstChild ().getNodeValue ();
                  // The pii value is appended as it is, with no '/' added, whereas a doi path
                  // keeps its leading slash.
                  urlStr = journalUrl + articlePath + journalUrlEnd;
                }
              }
            }
          }
                  
          // An article with no usable id is skipped without changing start and without sleeping.
          if (doiArticle == 1 || pubmedArticle == 1 || piiArticle == 1)
          {
            Node medlineCitationNode = medlineCitationNodeList.item (i);
            NodeList medlineCitationChildNodeList = medlineCitationNode.getChildNodes ();
            // The PMID is read as child 1 of MedlineCitation, which relies on the PMID element
            // directly following a leading whitespace text node.
            Node pmidNode = medlineCitationChildNodeList.item (1);

            String pmid;
            if (pmidNode.hasChildNodes ())
            {
              pmid = pmidNode.getFirstChild ().getNodeValue ();
        
              // A PMID already in metadata skips the article. When the PMID element has no text,
              // pmid is empty and no check is made.
              if (checkdup == 1)
              {
                log ("Checking duplicate for (PMID: " + pmid + ")");
                PreparedStatement dupSt = dbConn.prepareStatement ("select * from metadata where pmid=?");
                dupSt.setString (1, pmid);
                ResultSet rs = dupSt.executeQuery ();
                boolean found = rs.next ();
                dupSt.close ();
                if (found)
                {
                  log ("Found duplicate, skip article (PMID: " + pmid + ")");
                  // start is bumped for each article that ends as a duplicate, a download failure,
                  // a PDF failure or a save, so the logged article number keeps counting across
                  // those outcomes.
                  start++;
                  continue;
                }
              }
            }
            else
              pmid = "";

            Node titleNode = titleNodeList.item (i);
            if (titleNode != null && titleNode.hasChildNodes ())
            {
              String titleStr = titleNode.getFirstChild ().getNodeValue ();
          
              // The first AbstractText of the article is used. An article lacking title text or
              // abstract text is skipped without a log line.
              Node abstractNode = abstractNodeList.item (0);
              if (abstractNode != null && abstractNode.hasChildNodes ())
              {
                String abstractStr = abstractNode.getFirstChild ().getNodeValue ();
        
                // A failed open counts the article, waits interval milliseconds and moves on to
                // the next article.
                try
                {
                  log ("Download an article from: " + urlStr);
                  URL articleURL = new URL (urlStr);
                  conn = articleURL.openConnection();
                  is = conn.getInputStream();
                }
                catch (Exception e)
                {
                  log ("Error: cannot access (PMID: " + pmid + "), message is " + e.getMessage ());
                  start++;
                  sleep (interval);
                  continue;
                }
        
                try
                {
                  log ("Parsing PDF");
                  PDFParser parser = new PDFParser(is);
                  parser.parse();
                  is.close ();
                  pdfDoc = parser.getPDDocument();
                  // Newlines become spaces, and apostrophes in the text, title and abstract are
                  // replaced by spaces before storage.
                  String txtStr = stripper.getText(pdfDoc).replace ('\n', ' ');
                  txtStr = txtStr.replace ('\'', ' ');
                  titleStr = titleStr.replace ('\'', ' ');
                  abstractStr = abstractStr.replace ('\'', ' ');

                  log ("Adding article (PMID: " + pmid + ") to the database...");
                  // Only title, identifier (the article URL), date (bound to the abstract), type
                  // (bound to the full text) and pmid get values; every other column gets a single
                  // space.
                  PreparedStatement insertSt = dbConn.prepareStatement (
                                    "insert into metadata (title, subject, creator, source, relation, contributor, " + 
                                    "format, identifier, language, coverage, rights, publisher, date, description, " +
                                    "type, fulltxt, pmid) values " +
                                    "(?, ' ', ' ', ' ', ' ', ' ', ' ', ?, ' ', ' ', ' ', ' ', ' ', ?, ' ', ?, ?)");
                  insertSt.setString (1, titleStr);
                  insertSt.setString (2, urlStr);
                  insertSt.setString (3, abstractStr);
                  insertSt.setString (4, txtStr);
                  insertSt.setString (5, pmid);
                  insertSt.executeUpdate ();
                  insertSt.close ();
                  pdfDoc.close ();
                  start++;
                  // The sleep comes before the saved message, so that log line appears interval
                  // milliseconds after the insert.
                  sleep (interval);
                  log ("Article number " + start + " (PMID: " + pmid + ") saved!");
                }
                catch (Exception e)
                {
                  // Parser, stripper or insert failures count the article but skip the sleep. The
                  // stream and document are closed here because the try block may have left them
                  // open.
                  log ("PDF Error Message: " + e.getMessage ());
                  is.close ();
                  if (pdfDoc != null)
                    pdfDoc.close ();
                  start++;
                }
              }
            }
          }
        }
      }
    }
    catch (Exception e) 
    { log ("General Error Message: " + e.getMessage ()); }
    finally
    {
      try
      {
        if (dbConn != null)
          dbConn.close ();
      }
      catch (Exception e)
      { log ("Cannot close the connection: " + e.getMessage ()); }
    }
  }
  
  /**
   * Prefixes each entry with the current time from Date.toString and writes it to standard output;
   * used by both run and main.
   */
  public static void log (String entry)
  { System.out.println (new Date () + ":" + entry); }
  
  /**
   * Each config line holds these space-separated fields: start, end, step, journal name, URL
   * prefix, URL suffix, interval in seconds and duplicate flag, then optionally the alternate URL
   * prefix and suffix. Lines starting with '#' are skipped. An empty line or any missing required
   * field ends the program.
   */
  public static void main (String args[]) throws Exception
  {
    BufferedReader cfgIn;
    String cfgStr = "", journalName = "", journalUrl = "", journalUrlEnd = "";
    String journalUrlAlt = "", journalUrlAltEnd = "";
    int start = 0, end = 0, step = 0, interval = 0, checkdup = 0;
    
    if (args.length < 1)
    {
      System.out.println ("Usage: fetch config-file");
      System.exit(-1);
    }
    
    cfgIn = new BufferedReader (new FileReader (args[0]));
    
    while ((cfgStr = cfgIn.readLine ()) != null)
    {      
      if (cfgStr.startsWith ("#"))
        continue;
      
      StringTokenizer st = new StringTokenizer (cfgStr, " ");
      
      // Config positions are one-based; subtracting one makes them zero-based, so an end of 0
      // becomes -1, which run reads as through the last hit.
      if (st.hasMoreTokens ())
        start = Integer.parseInt (st.nextToken()) - 1;
      else
      {
        System.out.println ("bad config file");
        System.exit (-1);
      }
      
      if (st.hasMoreTokens ())
        end = Integer.parseInt (st.nextToken()) - 1;
      else
      {
        System.out.println ("bad config file");
        System.exit (-1);
      }
      
      if (st.hasMoreTokens ())
        step = Integer.parseInt (st.nextToken());
      else
      {
        System.out.println ("bad config file");
        System.exit (-1);
      }
      
      if (st.hasMoreTokens ())
        journalName = st.nextToken();
      else
      {
        System.out.println ("bad config file");
        System.exit (-1);
      }
      
      if (st.hasMoreTokens ())
        journalUrl = st.nextToken();
      else
      {
        System.out.println ("bad config file");
        System.exit (-1);
      }
      
      if (st.hasMoreTokens ())
        journalUrlEnd = st.nextToken();
      else
      {
        System.out.println ("bad config file");
        System.exit (-1);
      }
      
      if (st.hasMoreTokens ())
        interval = Integer.parseInt (st.nextToken()) * 1000;
      else
      {
        System.out.println ("bad config file");
        System.exit (-1);
      }
      
      if (st.hasMoreTokens ())
        checkdup = Integer.parseInt (st.nextToken());
      else
      {
        System.out.println ("bad config file");
        System.exit (-1);
      }
      
      // When these optional fields are omitted, the values from the previous config line are kept,
      // because the variables are declared outside the loop.
      if (st.hasMoreTokens ())
        journalUrlAlt = st.nextToken();
      
      if (st.hasMoreTokens ())
        journalUrlAltEnd = st.nextToken();
      
      log ("Fetching from " + journalName);
      
      Fetcher ft = new Fetcher (start, end, step, journalName, journalUrl, journalUrlEnd, interval, checkdup,
                                journalUrlAlt, journalUrlAltEnd);
      // join waits for this journal to finish before the next config line is read, so only one
      // fetch runs at a time.
      ft.start ();
      ft.join ();
    }
  }
}
