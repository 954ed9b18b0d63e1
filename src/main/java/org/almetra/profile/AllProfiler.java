/*
 * Counts how often each term from a tab-separated file turns up in the local index and in PubMed
 * and PMC. main first downloads the article titles of four journals from the NCBI E-utilities into
 * a shared static list, then for each selected term builds an index query string and a URL search
 * string and runs one AllProfiler thread on them, waiting for it to end before the next term. Each
 * thread counts metadata hits whose titles are in that list, full-text hits in four journal
 * sources and the NCBI esearch counts, then prints one comma-separated line. setTitles must run
 * before any thread starts, because run reads the list.
 */
package org.almetra.profile;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.oro.text.perl.Perl5Util;
import org.almetra.core.DC;
import org.almetra.core.Meta;
import org.almetra.query.NRQuery;
import org.almetra.query.QueryArgs;
import org.almetra.query.QueryResults;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AllProfiler extends Thread {
    /**
     * atStr is the already quoted index term, possibly several joined by OR; esearchStr is the
     * same term with words joined by plus signs for NCBI URLs; graph picks the output format.
     */
    String atStr, esearchStr;
    int graph;
    
    /**
     * Holds lowercase titles shared by every instance; run only reads it, and a null list makes
     * run fail into its catch.
     */
    static Vector titles;
    
    AllProfiler(String atStr, String esearchStr, int graph) {
        this.atStr = atStr;
        this.esearchStr = esearchStr;
        this.graph = graph;
    }
    
    public static void setTitles(Vector t) {
        titles = t;
    }
    
    public void run() {
        try {
            int metaCount = 0;
            int ftCount = 0;
            int allCount = 0;
            int pmCount = 0;
            int pmcCount = 0;
            
            QueryResults qResults = null;
            QueryArgs qArgs = new QueryArgs();
            String [] qArray = new String[DC.DCN_FT];
            Perl5Util util = new Perl5Util();
            DC.init();
            
            // meta data search
            
            // OR search in all metadata fields except fulltext and identifier
            qArray[0] = "(((" + DC.dcName[DC.DC_ID].toLowerCase() + ":" +  atStr + ")";
            // Starts at 1 because the ID field was placed first; full text and identifier are left
            // out, the identifier being used instead as the filter added below.
            for (int i=1; i < DC.DCN_FT; i++) {
                if (i == DC.DC_FULLTXT || i == DC.DC_IDENTIFIER)
                    continue;
                qArray[0] = qArray[0] + " OR (" + DC.dcName[i].toLowerCase() + ":" +  atStr + ")";
            }
            
            // Keeps only hits whose identifier field contains pubmedcentral.
            qArray[0] = qArray[0] + ") AND (identifier:(\"pubmedcentral\")))";
            qArgs.setQuery(qArray[0]);
            qArgs.setStart(0);
            qResults = NRQuery.doQuery(qArgs, false);
            
            List res = qResults.getHitIDs();
            int size = res.size();
            for (int i=0; i<size; i++) {
                // Hit IDs come back as strings and are parsed into record numbers for the metadata
                // lookup.
                DC dc = Meta.getRecordFT(Integer.parseInt((String) res.get(i)));
                String titleStr = (String) dc.value.get(DC.DC_TITLE);
                // Newlines are dropped with no space put in their place, so "Gene\nregulation"
                // becomes "Generegulation"; a period is then added if missing, so "Foo" becomes
                // "Foo.", before the lowercase lookup in the title list.
                titleStr = util.substitute("s/\\n//g",titleStr);
                if (!titleStr.endsWith(".")) {
                    titleStr += ".";
                }
                if (titles.contains(titleStr.toLowerCase())) {
                    metaCount++;
                }
            }

            // full text search
            
            qArray[0] = "((" + DC.dcName[DC.DC_FULLTXT].toLowerCase() + ":" +  atStr + ") AND (identifier:(\"plantcell\" OR \"plantphysiol\" OR \"genesdev\" OR \"oupjournals\")))";
            qArgs.setQuery(qArray[0]);
            qArgs.setStart(0);
            qResults = NRQuery.doQuery(qArgs, false);
            // Here only the total hit count is taken; no records are read.
            ftCount =  qResults.getAllHitCount();
            
            // meta + fulltext search OR
            
            qArray[0] = "((" + DC.dcName[DC.DC_ID].toLowerCase() + ":" +  atStr + ")";
            // Unlike the metadata loop, this one includes every field, full text and identifier
            // too, and adds no identifier filter.
            for (int i=1; i < DC.DCN_FT; i++) {
                qArray[0] = qArray[0] + " OR (" + DC.dcName[i].toLowerCase() + ":" +  atStr + ")";
            }
            qArray[0] = qArray[0] + ")";
            
            qArgs.setQuery(qArray[0]);
            qArgs.setStart(0);
            qResults = NRQuery.doQuery(qArgs, false);
            
            allCount =  qResults.getAllHitCount();
            
            // open an input stream
            URL esearchURL = new URL("http://eutils.ncbi.nlm.nih.gov/entrez/eutils/esearch.fcgi?db=pubmed&term=" + esearchStr);
            URLConnection conn = esearchURL.openConnection();
            InputStream is = conn.getInputStream();
            
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // External general and parameter entities are turned off, so the parser does not fetch
            // entities the response refers to.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document xmlDoc = db.parse(is);
            
            // read count
            
            pmCount = Integer.parseInt(xmlDoc.getElementsByTagName("Count").item(0).getFirstChild().getNodeValue());
            
            // Same term, counted in the pmc database instead of pubmed.
            esearchURL = new URL("http://eutils.ncbi.nlm.nih.gov/entrez/eutils/esearch.fcgi?db=pmc&term=" + esearchStr);
            conn = esearchURL.openConnection();
            is = conn.getInputStream();
            
            dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            db = dbf.newDocumentBuilder();
            xmlDoc = db.parse(is);
            
            // read count
            
            pmcCount = Integer.parseInt(xmlDoc.getElementsByTagName("Count").item(0).getFirstChild().getNodeValue());
            
            // Mode 0 puts the term first so text output can be read on its own; any other mode
            // prints only the four numbers.
            if (graph == 0) {
                System.out.println(atStr + "," + metaCount + "," + ftCount + "," + pmCount + "," + pmcCount);
            } else {
                System.out.println(metaCount + "," + ftCount + "," + pmCount + "," + pmcCount);
            }
        } catch (Exception e) {
            // Any failure here, such as a network error, a response without a Count element or a
            // null title list, ends this term with a logged message and no output line; main then
            // goes on to the next line.
            log("Error message: " + e.getMessage());
        }
    }
    
    public static void log(String entry){
        System.out.println(new Date() +":" + entry);
    }
    
    public static void main(String[] args) throws Exception {
        String atStr = "";
        String atStrLast = "";
        String esearchStr = "";
        int graph = 0;
        boolean multiCol = false;
        Vector titles = new Vector();
        
        String [] journals = new String[4];
        
        if (args.length < 3) {
            System.out.println("Usage: allProfile at-file graph column");
            System.out.println("graph: 1 for output formatted for octave plotting; 0 for text file output");
            System.out.println("column: number from left to right, e.g., 0,1,3 for column 0, 1, or 3 from left to right");
            System.exit(-1);
        }
        
        journals[0] = "plant+cell";
        journals[1] = "plant+physiology";
        journals[2] = "genes+development";
        journals[3] = "journal+of+experimental+botany";
        
        // Number of records requested from efetch per batch.
        int step = 200;
        
        for (int j=0; j<journals.length; j++) {
            // sleep for 3s between journal requests
            
            sleep(3000);
            System.out.println("Load titles for " + journals[j]);
            
            // open an input stream
            URL esearchURL = new URL("http://eutils.ncbi.nlm.nih.gov/entrez/eutils/esearch.fcgi?db=pubmed&term=" + journals[j] + "[ta]&usehistory=y");
            URLConnection conn = esearchURL.openConnection();
            InputStream is = conn.getInputStream();
            
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document xmlDoc = db.parse(is);
            
            // read count, web history, and query key
            
            int count = Integer.parseInt(xmlDoc.getElementsByTagName("Count").item(0).getFirstChild().getNodeValue());
                
            
            // WebEnv and QueryKey name the search stored on the NCBI history server because of
            // usehistory=y, so efetch can page through it with retstart and retmax.
            String webEnv  = xmlDoc.getElementsByTagName("WebEnv").item(0).getFirstChild().getNodeValue();
            int queryKey = Integer.parseInt(xmlDoc.getElementsByTagName("QueryKey").item(0).getFirstChild().getNodeValue());
            
            int retstart = 0;
            
            // fetch records in batches of step
            
            while (retstart < count) {
                System.out.println("retstart: " + retstart);
                
                URL efetchURL = new URL("http://eutils.ncbi.nlm.nih.gov/entrez/eutils/efetch.fcgi?db=pubmed&WebEnv=" + webEnv + 
                        "&query_key=" + queryKey + "&retstart=" + retstart + "&retmax=" + step + "&retmode=xml");
                
                if ((retstart + step) > count) {
                    if (step > 1) {
                        step = 1;
                    }
                }
            
                conn = efetchURL.openConnection();
                is = conn.getInputStream();
            
                dbf = DocumentBuilderFactory.newInstance();
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                db = dbf.newDocumentBuilder();
                xmlDoc = db.parse(is);
                
                // extract titles
            
                NodeList titleNodeList = xmlDoc.getElementsByTagName("ArticleTitle");
                int numTitle = titleNodeList.getLength();
            
                for (int i=0; i<numTitle; i++) {
                    Node titleNode = titleNodeList.item(i);
                
                    // Title elements with no children are skipped; getTextContent joins the text
                    // of any nested elements.
                    if (titleNode == null || !titleNode.hasChildNodes()) continue;
                    String temp =  titleNode.getTextContent();
                
                    // Stored in lowercase because run lowercases its titles before the lookup.
                    titles.add(temp.toLowerCase());
                }
                
                retstart += step;
            }
        }
        
        // Must happen before the first thread starts, since each run reads the static list.
        setTitles(titles);
        
        System.out.println("Read at file");
        
        BufferedReader atIn = new BufferedReader(new FileReader(args[0]));
        // Parsed before the file loop, so one output mode applies to every term.
        graph = Integer.parseInt(args[1]);
        
        while ((atStr = atIn.readLine()) != null) {
            if (atStr.startsWith("#")) // ignore
                continue;
            // The column list is parsed again for each line, so every line starts from its first
            // listed column.
            StringTokenizer stCol = new StringTokenizer(args[2],",");
            if (!stCol.hasMoreTokens()) {
                System.out.println("bad column specification");
                break;
            }
            int col = Integer.parseInt(stCol.nextToken());
            StringTokenizer st1 = new StringTokenizer(atStr,"\t");
            atStr = "";
            esearchStr = "";
            // Example: line "a b\tc\td e" with columns "0,2" gives atStr "\"a b\" OR \"d e\"" and
            // esearchStr "a+b+or+d+e"; columns must be listed in ascending order, since i only
            // grows and a smaller column is never reached.
            for (int i=0; st1.hasMoreTokens(); i++) {
                String temp = st1.nextToken();
                if (i != col)
                    continue;
                atStr = atStr + "\"" + temp + "\"";
                StringTokenizer st2 = new StringTokenizer(temp," ");
                // Words split on spaces are joined with plus signs for the URL query.
                esearchStr = esearchStr + st2.nextToken();
                while (st2.hasMoreTokens()) {
                    esearchStr = esearchStr + "+";
                    esearchStr = esearchStr + st2.nextToken();
                }
                if (stCol.hasMoreTokens()) {
                    multiCol = true;
                    col = Integer.parseInt(stCol.nextToken());
                    atStr = atStr + " OR ";
                    esearchStr = esearchStr + "+or+";
                } else {
                    break;
                }
            }
            // Wraps several OR-joined columns in parentheses so the thread's field:term queries
            // apply to the whole group.
            if (multiCol) {
                atStr = "(" + atStr + ")";
            }
            // Only the term of the line just before is compared, so a repeat further back is
            // profiled again.
            if (atStr.equals(atStrLast))
                continue;
            AllProfiler pf = new AllProfiler(atStr, esearchStr, graph);
            // start followed at once by join runs the threads one at a time, so output lines keep
            // the order of the file.
            pf.start();
            pf.join();
            atStrLast = atStr;
        }
        System.out.println("Done with profiling!");
    }
}
