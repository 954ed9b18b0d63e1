/*
 * Fetches PubMed records for one journal through the Entrez E-utilities and passes them to
 * MeshAddHandler, which updates the matching metadata rows. run first does an ESearch with history
 * to get the hit Count, WebEnv and QueryKey, and clamps end to the number of hits. It then
 * requests records in batches of step with EFetch and sleeps interval milliseconds after each
 * batch. When a batch fails to parse, it skips past the failing article, repeats the search for a
 * fresh WebEnv and query_key, and backs off for half the interval.
 */
package org.almetra.spider;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Date;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.almetra.config.Config;
import org.w3c.dom.Document;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class MeshAdder extends Thread {
  int start;
  int end;
  int step;
  int interval;
  String journalName;
  /**
   * count is shared with MeshAddHandler: it holds the search hit total first, then is zeroed for
   * each batch and raised once per PMID parsed. checkdup comes from the config and is read by the
   * handler.
   */
  static int count = 0;
  static int checkdup = 0;

  /**
   * start and end are zero-based offsets into the search results, with end inclusive; interval is
   * in milliseconds.
   */
  MeshAdder(int start, int end, int step, String journalName, int interval) {

    this.start = start;
    this.end = end;
    this.step = step;
    this.journalName = journalName;
    this.interval = interval;
  }

  public void run(){ 

    // Entrez data retrieval parameters
    String WebEnv = new String();
    int query_key = 0;

    try {

      // ===========================================================
      // Database initialization
      // ===========================================================
      Connection dbConn;
      Class.forName("com.mysql.jdbc.Driver").newInstance();
      dbConn = DriverManager.getConnection(Config.SEARCHDB_STR);

      // ===========================================================
      // E-Search
      // ===========================================================
      URL esearchURL = new URL("http://eutils.ncbi.nlm.nih.gov/entrez/eutils/esearch.fcgi?db=pubmed&term=" +
                               journalName + "[ta]&usehistory=y");

       URLConnection conn = esearchURL.openConnection();
       InputStream is = conn.getInputStream();

     InputSource source = new InputSource(is);

     DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
     // The search response is parsed into a DOM with external general entities not expanded. Only
     // the first Count, WebEnv and QueryKey elements are read.
     dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
     DocumentBuilder db = dbf.newDocumentBuilder();
     Document xmlDoc = db.parse(source);
     is.close();

     count = Integer.parseInt(xmlDoc.getElementsByTagName("Count").item(0).getFirstChild().getNodeValue());     
     WebEnv = xmlDoc.getElementsByTagName("WebEnv").item(0).getFirstChild().getNodeValue();
     query_key = Integer.parseInt(xmlDoc.getElementsByTagName("QueryKey").item(0).getFirstChild().getNodeValue());
    
     // A negative end, or one past the last hit, becomes count - 1. With 120 hits, a config end of
     // 0 (offset -1) and a config end of 501 both give 119.
     if (end < 0) {
	end = count - 1;
     } else if (end >= count) {
	 end = count - 1;
     }

     //  Write parsed items into database
     XMLReader parser = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
     ContentHandler handler = new MeshAddHandler();

	 // With validation on, validation problems reach the handler's error method, which throws and
	 // so fails the batch.
	 parser.setFeature("http://apache.org/xml/features/validation/dynamic", true);
	 parser.setFeature("http://apache.org/xml/features/validation/schema", true);

	 parser.setContentHandler(handler);
	 parser.setErrorHandler((ErrorHandler) handler);

	// ====================================================
	// Fetch a list of articles in 'step' size
	// ====================================================

	for (int retstart = start; retstart <= end;  retstart += step) {
	  
	  // Once a batch would run past end, step drops to 1 and stays there. With start 0, end 119
	  // and step 50, it fetches 50 records at 0 and 50 at 50, then single records at 100 through
	  // 119.
	  if (retstart + step > end && step > 1) {
	    step = 1;
	  }
      
	  // =================================================
	  // E-Fetch
	  // =================================================
      
	  log("Fetch a list of articles from " + retstart);


	  URL efetchURL = new URL("http://eutils.ncbi.nlm.nih.gov/entrez/eutils/efetch.fcgi?db=pubmed&WebEnv=" +
				  WebEnv + "&query_key=" + query_key + "&retstart=" + retstart + "&retmax=" + step +
				  "&retmode=xml");

	  conn = efetchURL.openConnection();
	  is = conn.getInputStream();

	  source = new InputSource(is);

	  // The handler counts this batch's articles, so a batch that fails before its first one
	  // resumes after one article, not after the search's hit count.
	  count = 0;
	  try {
	    parser.parse(source);
	    is.close();
	  } catch (Exception e) {
	    is.close();
	    log("XML Error Message: " + e.getMessage() + ", skip article...");
	    // The resume point is the batch start plus the articles counted plus one, and subtracting
	    // step cancels the loop's own increment. For a batch at 50 with step 50 and count 3, the
	    // log shows 54, retstart becomes 4, and the loop raises it back to 54.
	    retstart = retstart + count + 1;
	    log("Recover automatically from article: " + retstart);
	    
	    // Update WebEnv and query_key for recovery
	    retstart = retstart - step;
	    count = 0;
	    // The search is repeated so that later EFetch calls use a fresh WebEnv and query_key.
	    esearchURL = new URL("http://eutils.ncbi.nlm.nih.gov/entrez/eutils/esearch.fcgi?db=pubmed&term=" +
				 journalName + "[ta]&usehistory=y");

	    conn = esearchURL.openConnection();
	    is = conn.getInputStream();

	    source = new InputSource(is);

	    dbf = DocumentBuilderFactory.newInstance();
	    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    db = dbf.newDocumentBuilder();
	    xmlDoc = db.parse(source);
	    is.close();

	    WebEnv = xmlDoc.getElementsByTagName("WebEnv").item(0).getFirstChild().getNodeValue();
	    query_key = Integer.parseInt(xmlDoc.getElementsByTagName("QueryKey").item(0).getFirstChild().getNodeValue());
	    
	    // Sleep for a while to avoid service overloading
	    log("Backoff before recovery...");
	    sleep(interval/2);
	    continue;
	  }

	  // Sleep for a while to avoid service overloading
	  log("Sleeping...");
	  sleep(interval);
	}
	
	log("Done with meshadd");
	dbConn.close();
      }
      catch(Exception e) {
	// Any other failure, such as the first search or a recovery search failing, ends this thread,
	// and main then reads the next config line.
	log("General Error Message: " + e.getMessage());
    }
  } 

  public static void log(String entry) {
    System.out.println(new Date() + ":" + entry);
  }

  public static void main(String[] args) throws Exception {
    
    String cfgStr = "";
    String journalName = "";
    int start = 0;
    int end = 0; 
    int step = 0;
    int interval = 0;
    
    if (args.length < 1) {
      System.out.println("Usage: meshadd config-file");
      System.exit(-1);
    }
    
    // Read config file
    BufferedReader cfgIn = new BufferedReader(new FileReader(args[0]));
    while ((cfgStr = cfgIn.readLine()) != null) {
      if (cfgStr.startsWith("#")) {
      	continue;
      }
      
      StringTokenizer st = new StringTokenizer(cfgStr, " ");
      if (st.hasMoreTokens()) {
	// Each config line holds start, end, step, journal, interval in seconds and checkdup,
	// separated by spaces. start and end are one-based, so 1 and 100 become offsets 0 and 99, and
	// any missing field exits the program.
	start = Integer.parseInt(st.nextToken()) - 1;
      }
      else {
	System.out.println("bad config file");
	System.exit(-1);
      }
      
      if (st.hasMoreTokens()) {
	end = Integer.parseInt(st.nextToken()) - 1;
      }
      else {
	System.out.println("bad config file");
	System.exit(-1);
      }      
      
      if (st.hasMoreTokens()) {
	step = Integer.parseInt(st.nextToken());
      }
      else {
	System.out.println("bad config file");
	System.exit(-1);
      }      
      
      if (st.hasMoreTokens()) {
	journalName = st.nextToken();
      }
      else {
	System.out.println("bad config file");
	System.exit(-1);
      }
      
      if (st.hasMoreTokens()) {
	interval = Integer.parseInt(st.nextToken()) * 1000;
      }
      else {
	System.out.println("bad config file");
	System.exit(-1);
      }

      if (st.hasMoreTokens()) {
	checkdup = Integer.parseInt(st.nextToken());
      }
      else {
	System.out.println("bad config file");
	System.exit(-1);
      }

      log("Handling " + journalName);

      // join makes each journal finish before the next line is read, so journals are processed one
      // at a time.
      MeshAdder ma = new MeshAdder(start, end, step, journalName, interval);
      ma.start();
      ma.join();
    }
  }
}
