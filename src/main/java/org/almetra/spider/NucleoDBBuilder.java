/*
 * Fills the nucleotide table from the NCBI E-utilities service, one job per line of a config file.
 * main reads start, end, step, term and pause from each line and runs one builder thread per line,
 * joining it before it reads the next. run sends an esearch for the term with history on, reads
 * Count, WebEnv and QueryKey, then fetches the records in batches with efetch. Each batch goes
 * through a SAX parser driven by NucleoDBBuildHandler. The static count is shared with that
 * handler: run stores the hit total in it and later zeroes it before each batch, while the handler
 * raises it once per record.
 */
package org.almetra.spider;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class NucleoDBBuilder extends Thread {
	/**
	 * This is written by both run and the handler. It holds the esearch total only until end is
	 * clamped, and after that the number of records begun in the current batch.
	 */
	static int count;
	
	static String GBSET = "</GBSet>";
	
	int start, end, step, interval;
	String kingdom;
	
	/**
	 * start and end are zero-based record indices, and interval is in milliseconds.
	 */
	NucleoDBBuilder(int start, int end, int step, String kingdom, int interval) {
		this.start = start;
		this.end = end;
		this.step = step;
		this.kingdom = kingdom;
		this.interval = interval;
	}
	
	public void run() {
		try {
			//search the query in entrez database
			URL esearchURL = new URL("http://eutils.ncbi.nlm.nih.gov/entrez/eutils/esearch"+
		    		".fcgi?db=nucleotide&term="+kingdom+"&usehistory=y");
			URLConnection conn = esearchURL.openConnection();
			InputStream is = conn.getInputStream();
			InputSource source = new InputSource(is);
			
			//obtain the document storing the search result
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document xmlDoc = db.parse(source);
			is.close();
			
			//extract the information to obtain the records
			count = Integer.parseInt(xmlDoc.getElementsByTagName("Count").item(0).getFirstChild().getNodeValue());
			String webEnv = xmlDoc.getElementsByTagName("WebEnv").item(0).getFirstChild().getNodeValue();
			int query_key = Integer.parseInt(xmlDoc.getElementsByTagName("QueryKey").item(0).getFirstChild().getNodeValue());
			
			// A negative end means all hits, e.g. a Count of 250 gives end 249. An end past the
			// last hit is clamped the same way.
			if (end < 0) {
				end = count - 1; //end starts from zero
			} else if (end >= count) {
				end = count - 1; //end starts from zero
			}
			
			//initialize xml parser
			XMLReader parser = XMLReaderFactory.createXMLReader(
					"org.apache.xerces.parsers.SAXParser");
			ContentHandler handler = new NucleoDBBuildHandler();
			parser.setFeature("http://xml.org/sax/features/validation", true);
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setContentHandler(handler);
			parser.setErrorHandler(new MeshErrorHandler());
			
			//retstart is the starting index
			for (int retstart = start;
			retstart <= end;
			retstart += step) {
				// Once a full batch would pass end, the step drops to one and stays there, e.g.
				// with start 0, end 9 and step 4, batches begin at 0 and 4 with four records each,
				// then at 8 and 9 with one each.
				if ((retstart+step > end) && (step > 1)) {
					step = 1;
				}
				log("Fetch a list of records from "+retstart);
				URL efetchURL = new URL("http://eutils.ncbi.nlm.nih.gov/entrez/eutils/efetch"+
			    		".fcgi?db=nucleotide&WebEnv="+webEnv+"&query_key="+query_key+
			    		"&retstart="+retstart+"&retmax="+step+"&retmode=xml");
				conn = efetchURL.openConnection();
				is = conn.getInputStream();
				
				//detect a missing closing GBSet tag and append it
				byte[] buf = new byte[1024];
				int len;
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				while ((len = is.read(buf)) != -1) {
					bos.write(buf, 0, len);
				}
				is.close();
				buf = bos.toByteArray();
				len = bos.size();
				// Moves len back past any bytes after the last '>', such as a trailing newline.
				while (buf[len-1] != '>') {
					len--;
				}
				// A body that ends in </GBSet> has 't' just before its last '>'. Any other ending
				// is cut after the last '>' and gets </GBSet> appended, so the parser sees a
				// closed document.
				if (buf[len-2] != 't') {
					log("Fixing detected xml error");
					bos.reset();
					bos.write(buf, 0, len);
					buf = GBSET.getBytes();
					bos.write(buf, 0, buf.length);
				}
				ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
				source = new InputSource(bis);
				
				//Parse the xml; the handler counts this batch's records
				count = 0;
				try {
					log("Parse the xml");
					parser.parse(source);
					// Waits interval milliseconds between requests. main converts the config value
					// from seconds.
					sleep(interval);
					buf = null;
					bos = null;
					bis = null;
				} catch (Exception e) {
					log("XML Error Message: "+e.getMessage()+", skip gene...");
					// Jumps past the records started in this batch, the broken one last, with the
					// loop's own step undone, e.g. retstart 100 and count 3 resume at 103. A batch
					// that fails before its first record resumes after one record.
					retstart += Math.max(count, 1);
					log("recover automatically from gene: "+retstart);
					retstart -= step;
					count = 0;
					sleep(interval);
				}
			}
			
			
			
			log("Done with NucleoDBBuild");
		} catch (Exception e) {
			log("General Error Message: "+e.getMessage());
		}
	}
	
	public static void log(String entry) {
		System.out.println(new Date()+":"+ entry);
	}
	
	public static void main(String args[]) throws Exception {
		String kingdom = "";
		String cfgStr;
		int start, end, step, interval;
		start = end = step = interval = 0;
		
		if (args.length < 1) {
			System.out.println("Usage: nucleoDBBuild config-file");
			System.exit(-1);
		}
		
		BufferedReader cfgIn = new BufferedReader(new FileReader(args[0]));
		
		while ((cfgStr = cfgIn.readLine()) != null) {
			// Each other line must have five space-separated fields: first and last record as
			// one-based numbers, batch size, search term, and pause in seconds. If any field is
			// missing, the program exits.
			if (cfgStr.startsWith("#")) { //skip the comment line
				continue;
			}
			StringTokenizer st = new StringTokenizer(cfgStr, " ");
			if (st.hasMoreTokens()) {
				// One-based positions become zero-based, e.g. the line "1 500 100 x 3" gives start
				// 0, end 499, step 100 and an interval of 3000 ms.
				start = Integer.parseInt(st.nextToken()) - 1;
			} else {
				System.out.println("bad config file");
				System.exit(-1);
			}
			if (st.hasMoreTokens()) {
				end = Integer.parseInt(st.nextToken()) - 1;
			} else {
				System.out.println("bad config file");
				System.exit(-1);
			}
			if (st.hasMoreTokens()) {
				step = Integer.parseInt(st.nextToken());
			} else {
				System.out.println("bad config file");
				System.exit(-1);
			}
			if (st.hasMoreTokens()) {
				kingdom = st.nextToken();
			} else {
				System.out.println("bad config file");
				System.exit(-1);
			}
			if (st.hasMoreTokens()) {
				interval = Integer.parseInt(st.nextToken()) * 1000;
			} else {
				System.out.println("bad config file");
				System.exit(-1);
			}
			
			log("Build gene database for "+kingdom);
			NucleoDBBuilder ndbd = new NucleoDBBuilder(start, end, step, kingdom, interval);
			ndbd.start();
			// Joining before the next line runs the jobs one at a time, so only one thread uses
			// the shared static count.
			ndbd.join();
		}
		
		
	}

}
