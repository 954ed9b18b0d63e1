package org.almetra.index;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.almetra.config.Config;
import org.almetra.core.DC;
import org.almetra.core.Meta;

public class IndexNewRecords {

	public static void main(String args[])
			throws Exception {

		try {
			if (args.length < 1) {
				System.out.println("Usage: index-new [0|1]");
				System.out.println("0: create index, 1: append index");
				System.exit(-1);
			}

			// Initialize
			
			DC.init();
			
			IndexWriter writer;
			// 0 opens the index with Lucene's create flag set, replacing any index already in
			// Config.INDEX_DIRECTORY. Any other integer appends to it. A non-numeric argument
			// throws NumberFormatException.
			if (Integer.parseInt(args[0]) == 0) {
				writer = new IndexWriter(Config.INDEX_DIRECTORY,
						new NRAnalyzer(), true);
			} else {
				writer = new IndexWriter(Config.INDEX_DIRECTORY,
						new NRAnalyzer(), false);
			}

			// Add items to index
			try {
				indexNewItems(writer);

				// Segments are merged before closing, so each run leaves the index optimized.
				writer.optimize();
			} finally {
				writer.close();
			}
			System.out.println("Done with indexing");
		} catch (OutOfMemoryError e) {
			System.out.println("Out of Memory Error");
			throw e;
		}

	}

	private static void indexNewItems(IndexWriter writer) throws SQLException,
			IOException {
		int last = Meta.getLast();
		int i;

		// Batches start at the stored start, so each new record is read once. Example: started
		// 1, STEP 100, last 350 fetches batches at 1, 101, 201 and 301.
		i = Meta.getStarted();

		for (; i <= last; i = i + DC.STEP) {
			
			Iterator mi = Meta.getRecordsFT(i).iterator();
			while (mi.hasNext()) {
				DC target = (DC) mi.next();
				writeItemIndex(writer, target);
			}
		}

		// Stores last + 1 as the new start, so a later run begins after these records. Meta is
		// closed last because no reads follow.
		Meta.updateStart(last + 1);
		Meta.close();
	}

	/*
	 * Creates and adds item to index
	 */
	private static void writeItemIndex(IndexWriter writer, DC dc)
			throws SQLException, IOException {
		String tmp;
		HashMap textvalues = new HashMap();

		// Slot 0 is the id, written separately. Null values are skipped, but empty strings are
		// kept. Names are lowercased, so two names that differ only in case share one key and the
		// later value wins.
		for (int i = 1; i < DC.DCN_FT; i++) {
			tmp = (String) dc.value.get(i);
			if (tmp != null) {
				textvalues.put(DC.dcName[i].toLowerCase(), tmp);
			}
		}

		writeIndexRecord(writer, (String) dc.value.get(DC.DC_ID),
				(String) dc.value.get(DC.DC_IDENTIFIER), textvalues);
	}

	/*
	 * Create and add record to index: id is stored only, identifier is
	 * indexed as keyword, text fields are indexed and combined into "default"
	 */
	private static void writeIndexRecord(IndexWriter iw, String id,
			String identifier, HashMap textvalues) throws IOException {

		Document doc = new Document();
		String fulltext = "";

		doc.add(Field.UnIndexed(DC.dcName[DC.DC_ID], id));

		doc.add(Field.Keyword(DC.dcName[DC.DC_IDENTIFIER], identifier));

		Iterator i = textvalues.keySet().iterator();
		while (i.hasNext()) {
			String key = (String) i.next();
			String value = (String) textvalues.get(key);
			// Values join in HashMap order with a leading space, so word order in "default" is not
			// fixed between documents.
			fulltext = fulltext + " " + value;
			doc.add(Field.Text(key, value));
		}

		doc.add(Field.Text("default", fulltext));

		iw.addDocument(doc);

	}

}
