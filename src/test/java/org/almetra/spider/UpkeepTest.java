/*
 * Runs the spider package's upkeep mains against the search database's metadata and meshtree
 * tables and compares the rows left afterwards. The duplicate checkers run in mode 0 first, which
 * only reports, and then in mode 1, which deletes. rows() rebuilds the same four metadata rows for
 * each of those tests. Merger and the MeSH tree loaders read small files made with
 * TestSupport.file.
 */
package org.almetra.spider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.almetra.TestSupport;
import org.almetra.config.Config;
import org.junit.Test;

/** Database upkeep: duplicate pmids, merging a full text into its row, loading MeSH trees. */
public class UpkeepTest {
    private static final String S = Config.SEARCHDB_STR;


    private static void rows() throws Exception {
        // Rows 1 to 3 share pmid 101. Rows 1 and 2 are pnas URLs and row 3 is another journal. So
        // within pnas only row 2 is a duplicate, while across journals rows 2 and 3 both are.
        TestSupport.sql(S, "DELETE FROM metadata", "INSERT INTO metadata (id, identifier, pmid) VALUES "
                + "(1,'http://www.pnas.org/1.pdf','101'),(2,'http://www.pnas.org/2.pdf','101'),"
                + "(3,'http://ajp.psychiatryonline.org/3.pdf','101'),(4,'http://www.pnas.org/4.pdf','102')");
    }

    @Test
    public void checkDuplicateReportsThenRemovesWithinJournal() throws Exception {
        rows();
        // Mode 0 reports row 2 and deletes nothing; the lowest id of the pmid, row 1, counts as
        // the original.
        String out = TestSupport.run(CheckDuplicate::main, "0", "pnas");
        assertTrue(out, out.contains("id is 2, pmid is 101<--detected\n"));
        assertTrue(out, out.endsWith("no of unique rows: 2, no of duplicate rows detected: 1\n"));
        assertEquals("1,2,3,4", TestSupport.column(S, "SELECT id FROM metadata ORDER BY id"));
        assertTrue(TestSupport.run(CheckDuplicate::main, "1", "pnas").contains("id is 2, pmid is 101<--removed"));
        assertEquals("1,3,4", TestSupport.column(S, "SELECT id FROM metadata ORDER BY id"));
    }

    @Test
    public void checkDuplicateAllReportsThenRemovesAcrossJournals() throws Exception {
        rows();
        assertTrue(TestSupport.run(CheckDuplicateAll::main, "0").endsWith("duplicate rows detected: 2\n"));
        assertEquals("1,2,3,4", TestSupport.column(S, "SELECT id FROM metadata ORDER BY id"));
        TestSupport.run(CheckDuplicateAll::main, "1");
        // Across journals only the lowest id for pmid 101 survives, leaving rows 1 and 4.
        assertEquals("1,4", TestSupport.column(S, "SELECT id FROM metadata ORDER BY id"));
    }

    @Test
    public void mergerMovesFullTextIntoRowWithoutPmid() throws Exception {
        // Row 2's full text contains row 1's title. After the merge, row 1 holds that text and
        // pmid 777 and row 2 is gone. Row 3, which matches nothing, keeps its blank text and null
        // pmid.
        TestSupport.sql(S, "DELETE FROM metadata", "INSERT INTO metadata (id, title, fulltxt, pmid) VALUES "
                + "(1,'Dopamine and the D2 receptor',' ',NULL),"
                + "(2,'Other','Dopamine and the D2 receptor: the paper.','777'),(3,'Alone',' ',NULL)");
        // The config has a comment line, then ids 1 and 3.
        TestSupport.run(Merger::main, TestSupport.file("# ids\n1 3\n"));
        assertEquals("1|Dopamine and the D2 receptor: the paper.|777,3| |null",
                TestSupport.column(S, "SELECT CONCAT_WS('|', id, fulltxt, IFNULL(pmid,'null')) FROM metadata ORDER BY id"));
    }

    @Test
    public void meshTreesLoadOnceAndExpandAddsTopLevel() throws Exception {
        TestSupport.sql(S, "DELETE FROM meshtree");
        // The third line has no ';', so it names no path.
        String mt = TestSupport.file("Neoplasms;C04\nAlzheimer's Disease;C10.228\nnopath\n");
        // The first load warns about nopath; the second run, below, finds Neoplasms already stored
        // and reports it as a duplicate rather than adding it.
        assertTrue(TestSupport.run(MeshTree::main, mt).contains("Path not specified in nopath"));
        assertTrue(TestSupport.run(MeshTree::main, mt).contains("Found duplicate term: Neoplasms"));
        // Expansion adds one top-level copy per path, so C04 gains C.C04. Running it a second time
        // adds nothing, and four rows remain.
        TestSupport.run(MeshTreeExpand::main, mt);
        TestSupport.run(MeshTreeExpand::main, mt);
        assertEquals("Alzheimer's Disease C.C10.228,Alzheimer's Disease C10.228,Neoplasms C.C04,Neoplasms C04",
                TestSupport.column(S, "SELECT CONCAT(term, ' ', path) FROM meshtree ORDER BY term, path"));
    }

    @Test
    public void missingArgumentsPrintUsage() throws Exception {
        // CheckDuplicate needs both a mode and a journal, so one argument is refused.
        // MeshTreeExpand prints the same usage name as MeshTree.
        assertTrue(TestSupport.run(CheckDuplicate::main, "1").startsWith("Usage: checkDuplicate mode journal"));
        assertTrue(TestSupport.run(CheckDuplicateAll::main).startsWith("Usage: checkDuplicateAll mode"));
        assertTrue(TestSupport.run(Merger::main).startsWith("Usage: merge config-file"));
        assertTrue(TestSupport.run(MeshTree::main).startsWith("Usage: meshTree mt-file"));
        assertTrue(TestSupport.run(MeshTreeExpand::main).startsWith("Usage: meshTree mt-file"));
    }
}
