/*
 * Fetches a document from a fixed URL and streams it through a Xerces SAX parser set up for schema
 * validation, with SherpaHandler receiving both content and error events.
 */
package org.almetra.uncjournals;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class Sherpa {

	public static void main(String[] args) throws Exception {
		// Any exception from fetching, configuring or parsing is caught and logged with its
		// message, so main returns normally.
		try {
			URL url = new URL("http://data.example/plantgene/test/romeoall.txt");
			URLConnection conn = url.openConnection();
			InputStream is = conn.getInputStream();			

			
			// SAX parsing
			InputSource source = new InputSource(is);

			XMLReader parser = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
			ContentHandler handler = new SherpaHandler();

			// do not resolve external entities
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// validate only when a grammar is present
			parser.setFeature("http://apache.org/xml/features/validation/dynamic", true);
			// enable schema validation
			parser.setFeature("http://apache.org/xml/features/validation/schema", true);
			parser.setContentHandler(handler);
			// The handler must also implement ErrorHandler, or this cast throws and the catch
			// below logs the failure.
			parser.setErrorHandler((ErrorHandler) handler);

			parser.parse(source);
			log("Finished!");
		} catch (Exception e) {
			log("General Error Message: " + e.getMessage());
		}
	}

	/**
	 * Prefixes each entry with the current date and time.
	 */
	public static void log(String entry) {
		System.out.println(new Date() + ":" + entry);
	}
}
