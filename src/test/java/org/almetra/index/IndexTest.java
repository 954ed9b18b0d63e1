/*
 * Tests NRIndexer and IndexNewRecords on SearchData records. Each test builds its own index in a
 * fresh temporary folder and checks both the akt1 hits and the nextID bookmark in parsedTable.
 */
package org.almetra.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.almetra.SearchData;
import org.almetra.TestSupport;
import org.almetra.config.Config;
import org.almetra.core.DC;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IndexTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    // batches of 2 records, so several batches and a partial last one are read
    @Before public void smallBatches() { DC.STEP = 2; }
    /**
     * Restores the batch size, so later test classes in the same JVM read 1000 records at a time.
     */
    @After public void defaultBatches() { DC.STEP = 1000; }

    @Test public void nrIndexerIndexesEachRecordOnce() throws Exception {
        SearchData.load(6, tmp.getRoot());
        assertEquals("1,2,3,4,5,6", SearchData.hits("akt1"));
        // The bookmark is one past the last indexed id.
        assertEquals("7", TestSupport.column(Config.SEARCHDB_STR, "SELECT nextID FROM parsedTable WHERE name='Metadata'"));
    }

    @Test public void indexNewRecordsAppendsFromItsBookmark() throws Exception {
        SearchData.load(3, tmp.getRoot());
        SearchData.add(4, 8);
        assertEquals("Done with indexing\n", TestSupport.run(IndexNewRecords::main, "1").replaceAll("dev: .*\n", ""));
        // Clears Meta's closed connection before searching again.
        SearchData.reopenMeta();
        assertEquals("1,2,3,4,5,6,7,8", SearchData.hits("akt1"));
        assertEquals("9", TestSupport.column(Config.SEARCHDB_STR, "SELECT nextID FROM parsedTable WHERE name='Metadata'"));
        // With no argument it prints usage and exits with -1.
        assertTrue(TestSupport.run(IndexNewRecords::main).endsWith("append index\n[exit -1]\n"));
    }
}
