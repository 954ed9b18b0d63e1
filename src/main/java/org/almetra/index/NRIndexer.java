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

public class NRIndexer {

	public static void createIndex() throws SQLException, IOException {

		// The create flag discards any existing index, so this always rebuilds from record 1.
		IndexWriter writer = openIndex(true);

		try {
			indexAllItems(writer);

			writer.optimize();
		} finally {
			closeIndex(writer);
		}
	}

	public static void main(String args[]) throws Exception {
		DC.init();
        createIndex();
		System.out.println("Done with indexing");
	}

	private static IndexWriter openIndex(boolean create_new) throws IOException {
		IndexWriter writer = new IndexWriter(Config.INDEX_DIRECTORY,
				new NRAnalyzer(), create_new);

		return writer;
	}

	private static void closeIndex(IndexWriter writer) throws IOException {
		writer.close();
	}

	private static void indexAllItems(IndexWriter writer) throws SQLException,
			IOException {
		int last = Meta.getLast();
		int i;
		
		// Batches start at 1 and advance by STEP, so each record is read once. Example: STEP 100,
		// last 350 fetches batches at 1, 101, 201 and 301, ending with i at 401.
		for (i = 1; i <= last; i = i + DC.STEP) {
			
			Iterator mi = Meta.getRecordsFT(i).iterator();
			while (mi.hasNext()) {
				DC target = (DC) mi.next();
				writeItemIndex(writer, target);
			}
        }

		// Stores last + 1 so IndexNewRecords resumes after this full build. Meta is closed once
		// all reads are done.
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

		for (int i = 1; i < DC.DCN_FT; i++) {
			tmp = (String) dc.value.get(i);
			// Unlike IndexNewRecords, empty strings are dropped here as well as nulls, so blank
			// fields add no Text field.
			if ((tmp != null) && (!tmp.equals(""))) {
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

		// The id is stored but not searchable. The identifier is one untokenized term, so
		// identifier filters must match it exactly.
		doc.add(Field.UnIndexed(DC.dcName[DC.DC_ID], id));

		doc.add(Field.Keyword(DC.dcName[DC.DC_IDENTIFIER], identifier));

		Iterator i = textvalues.keySet().iterator();
		while (i.hasNext()) {
			String key = (String) i.next();
			String value = (String) textvalues.get(key);
			fulltext = fulltext + " " + value;
			doc.add(Field.Text(key, value));
		}

		doc.add(Field.Text("default", fulltext));

		iw.addDocument(doc);

	}

}
