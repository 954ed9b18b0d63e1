/*
 * Fills the gene table from NCBI Entrez Gene records that match a search term, one term per config
 * line. main parses each line into a GeneDBBuilder thread and joins it before moving to the next
 * line. run does an esearch with server-side history and pages through the hits with efetch. From
 * each Entrezgene record it takes the locus tag, the protein name, a symbol split out of that name
 * and the gene id, then inserts one row per gene and pauses every few records. As in Fetcher,
 * start is advanced as a running counter for the log.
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

import org.apache.oro.text.perl.Perl5Util;
import org.almetra.config.Config;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Gather gene information from NCBI and store them in a MySQL database.
 * 
 */
public class GeneDBBuilder extends Thread
{
  /**
   * batch sets how many records pass between pauses of interval milliseconds, and checkdup set to
   * 1 enables the gene id duplicate check. start and end are zero-based positions and step is the
   * batch size per efetch request; run changes all three.
   */
  int start, end, step, batch, interval, checkdup;
  String kingdom;
  
  GeneDBBuilder (int s, int e, int st, String kd, int bt, int iv, int cd)
  { 
    start = s;
    end = e;
    step = st;
    kingdom = kd;
    batch = bt;
    interval = iv;
    checkdup = cd;
  }
  
  /**
   * An uncaught exception stops the remaining genes for this term; the connection is still closed
   * in finally.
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
      
      // type and alias are never assigned below, so every inserted row gets empty strings for
      // them.
      String locus = "", name = "", symbol = "", type = "", alias = "";
      String geneID = "";
      
      Perl5Util util = new Perl5Util ();
      
      Class.forName ("com.mysql.jdbc.Driver").newInstance ();
      dbConn = DriverManager.getConnection (Config.SEARCHDB_STR);
      
      // The kingdom text is placed into the search term as it is.
      URL esearchURL = new URL ("http://eutils.ncbi.nlm.nih.gov/entrez/eutils/esearch.fcgi?db=gene&term=" + kingdom +
                                "&usehistory=y");
      conn = esearchURL.openConnection();
      is = conn.getInputStream();
      
      dbf = DocumentBuilderFactory.newInstance();
      // Only resolution of external general entities is turned off for these replies.
      dbf.setFeature ("http://xml.org/sax/features/external-general-entities", false);
      db = dbf.newDocumentBuilder();
      xmlDoc = db.parse(is);
      is.close ();
      
      // A count of zero makes end -1 in the clamp below, so the paging loop never runs.
      int count = Integer.parseInt (xmlDoc.getElementsByTagName ("Count").item (0).getFirstChild ().getNodeValue ());
      String webEnv = xmlDoc.getElementsByTagName ("WebEnv").item (0).getFirstChild ().getNodeValue ();
      int query_key = Integer.parseInt (xmlDoc.getElementsByTagName ("QueryKey").item (0).getFirstChild ().getNodeValue ());
      
      // A negative end means through the last hit. Ends from count on are pulled back to count - 1.
      if (end < 0)
        end = count - 1;
      else if (end >= count)
        end = count - 1;
      
      // k counts records since the last pause and carries over across efetch batches.
      int k = 0;
      for (int retstart = start; retstart <= end; retstart = retstart + step)
      {
        // Once the next batch would run past end, the remaining records are fetched one per
        // request. With start 0, end 4 and step 3, the pass at 0 takes three records, and
        // positions 3 and 4 then come one at a time.
        if (retstart + step > end && step > 1)
          step = 1;
        
        log ("Fetch a list of genes...");
        URL efetchURL = new URL ("http://eutils.ncbi.nlm.nih.gov/entrez/eutils/efetch.fcgi?db=gene&WebEnv=" + webEnv +
                                 "&query_key=" + query_key + "&retstart=" + retstart + "&retmax=" + step + "&retmode=xml");
        conn = efetchURL.openConnection();
        is = conn.getInputStream();
      
        dbf = DocumentBuilderFactory.newInstance();
        dbf.setFeature ("http://xml.org/sax/features/external-general-entities", false);
        db = dbf.newDocumentBuilder();
        xmlDoc = db.parse(is);
        is.close ();
      
        // Each gene's tags are looked up within its own Entrezgene element, taking the first of
        // each, so a gene without a locus tag or with several protein names shifts no other gene.
        NodeList geneNodeList = xmlDoc.getElementsByTagName ("Entrezgene");
        
        int numGene = geneNodeList.getLength ();
        log ("Process " + numGene + " gene(s)...");
      
        for (int i = 0; i < numGene; i++)
        {
          Element geneNode = (Element) geneNodeList.item (i);
          NodeList locusNodeList = geneNode.getElementsByTagName ("Gene-ref_locus-tag");
          NodeList nameNodeList = geneNode.getElementsByTagName ("Prot-ref_name_E");
          NodeList geneIDNodeList = geneNode.getElementsByTagName ("Gene-track_geneid");
          // Locus tag
          locus = "";
          if (locusNodeList != null)
          {
            Node locusNode = locusNodeList.item (0);
            if (locusNode != null && locusNode.hasChildNodes ())
              locus = locusNode.getFirstChild ().getNodeValue ();
          }
          // Gene name and symbol
          name = "";
          symbol = "";
          if (nameNodeList != null)
          {
            Node nameNode = nameNodeList.item (0);
            if (nameNode != null && nameNode.hasChildNodes ())
            {
              name = nameNode.getFirstChild ().getNodeValue ();
              // A name like "Foo kinase (FK1)" splits into name "Foo kinase " and symbol "FK1"; with
              // no closing parenthesis the symbol is the rest, "Foo kinase (FK1" gives "FK1". A
              // name starting with '(' yields one token and is left whole.
              if (name.indexOf ("(") != -1)
              {
                StringTokenizer stk = new StringTokenizer (name, "(");
                if (stk.countTokens () > 1)
                {
                  name = stk.nextToken ();
                  symbol = stk.nextToken ();
                  if (symbol.indexOf (")") != -1)
                    symbol = symbol.substring (0, symbol.indexOf (")"));
                }
              }
              // The character class is the range from apostrophe to comma, so each of ' ( ) * + ,
              // becomes a space; a hyphen is not in that range and stays.
              name = util.substitute ("s/['-,]/ /g", name);
              symbol = util.substitute ("s/['-,]/ /g", symbol);
            }
          }
          // Gene ID
          geneID = "";
          if (geneIDNodeList != null)
          {
            Node geneIDNode = geneIDNodeList.item (0);
            if (geneIDNode != null && geneIDNode.hasChildNodes ())
              geneID = geneIDNode.getFirstChild ().getNodeValue ();
          }
                    
          // A gene id already in the table skips the record, but the record still counts toward
          // start and toward the pause cycle.
          if (checkdup == 1)
          {
            log ("Checking duplicate for (GENEID: " + geneID + ")");
            PreparedStatement dupSt = dbConn.prepareStatement ("select * from gene where geneid=?");
            dupSt.setString (1, geneID);
            ResultSet rs = dupSt.executeQuery ();
            boolean found = rs.next ();
            dupSt.close ();
            if (found)
            {
              log ("Found duplicate, skip gene " + start + " (GENEID: " + geneID + ")");
              start++;
              // With batch 2, k goes from 0 to 1 to 2 over two records, and the third record finds
              // k at 2, sleeps and resets it. A pause therefore follows every batch + 1 records,
              // and a batch of 0 pauses after each one.
              if (k >= batch)
              {
                System.out.println ("sleeping...");
                sleep (interval);
                k = 0;
              }
              else
                k++;
              continue;
            }
          }

          log ("Adding gene (GENEID: " + geneID + ") to the database...");
          PreparedStatement insertSt = dbConn.prepareStatement ("insert into gene " +
                            "(locus, name, symbol, type, alias, geneid) values " +
                            "(?,?,?,?,?,?)");
          insertSt.setString (1, locus);
          insertSt.setString (2, name);
          insertSt.setString (3, symbol);
          insertSt.setString (4, type);
          insertSt.setString (5, alias);
          insertSt.setString (6, geneID);
          insertSt.executeUpdate ();
          insertSt.close ();
          start++;
          if (k >= batch)
          {
            System.out.println ("sleeping...");
            sleep (interval);
            k = 0;
          }
          else
            k++;
          // start is logged after its increment, so the first saved gene of a run from position 0
          // is reported as gene 1.
          log ("Gene " + start + " (GENEID: " + geneID + ") saved!");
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
   * Uses the same timestamped standard-output format as Fetcher.log.
   */
  public static void log (String entry)
  { System.out.println (new Date () + ":" + entry); }
  
  /**
   * Each config line gives seven space-separated fields, all required: start and end (both
   * one-based), step, search term, batch, interval in seconds and duplicate flag. Lines starting
   * with '#' are skipped, a short or empty line exits the program, and a non-numeric number field
   * throws out of main.
   */
  public static void main (String args[]) throws Exception
  {
    BufferedReader cfgIn;
    String cfgStr = "", kingdom = "";
    int start = 0, end = 0, step = 0, batch = 1, interval = 0, checkdup = 0;
    
    if (args.length < 1)
    {
      System.out.println ("Usage: geneDBBuild config-file");
      System.exit(-1);
    }
    
    cfgIn = new BufferedReader (new FileReader (args[0]));
    
    while ((cfgStr = cfgIn.readLine ()) != null)
    {      
      if (cfgStr.startsWith ("#"))
        continue;
      
      StringTokenizer st = new StringTokenizer (cfgStr, " ");
      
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
        kingdom = st.nextToken();
      else
      {
        System.out.println ("bad config file");
        System.exit (-1);
      }
      
      if (st.hasMoreTokens ())
        batch = Integer.parseInt (st.nextToken());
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
      
      log ("Build gene database for " + kingdom);
      
      GeneDBBuilder gdbd = new GeneDBBuilder (start, end, step, kingdom, batch, interval, checkdup);
      gdbd.start ();
      // Joining before the next line is read keeps only one build running at a time.
      gdbd.join ();
    }
  }
}
