/*
 * Checks Profiler and AllProfiler against a nineteen-row index and the NetStandIn process, which
 * answers their PubMed and PMC requests. The class setup starts that process, writes the rows,
 * indexes them into a new temporary directory and writes the term file once, so both tests share
 * that state. The term file holds a header and four term/alias pairs, and each run ends with one
 * line of counts per pair.
 */
package org.almetra.profile;

import static org.almetra.TestSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.almetra.SearchData;
import org.almetra.StandIn;
import org.almetra.TestSupport;
import org.almetra.config.Config;
import org.almetra.index.NRIndexer;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Profiler and AllProfiler on an index of nineteen rows and the PubMed/PMC records of stubs/data: rows 1,
 * 2 and 6 are pubmedcentral records whose titles PubMed has (row 1 without the final period), row 3's
 * title it lacks, rows 4 and 5 are plantcell/oupjournals full texts, row 7 is of another journal,
 * rows 8 to 18 more plantcell full texts on auxin, past one page of hits, row 19 a pubmedcentral
 * record whose PubMed title holds markup.
 */
public class ProfilersTest {
    /**
     * Path of the term file, written once in data and read by every test.
     */
    static String at;

    private static String row(int id, String title, String url, String ft) {
        // An empty url gives the row a pubmedcentral address ending in its own id.
        return "INSERT INTO metadata (id, title, identifier, fulltxt) VALUES (" + id + ", '" + title + "', '"
            + (url.isEmpty() ? "http://www.pubmedcentral.nih.gov/articlerender.fcgi?artid=" + id : url) + "', '" + ft + "')";
    }

    @BeforeClass
    public static void data() throws Exception {
        StandIn.start();
        TestSupport.sql(Config.SEARCHDB_STR, "TRUNCATE metadata",
            row(1, "Auxin transport by PIN1 shapes leaf primordia", "", "PIN1 moves auxin."),
            row(2, "Auxin response factors in root development.", "", "ARF7 and ARF19."),
            row(3, "Auxin in a preprint that PubMed lacks", "", "Auxin."),
            row(4, "Leaf initiation", "http://www.plantcell.org/cgi/reprint/17/8/2172.pdf", "PIN1 points auxin to leaves."),
            row(5, "Roots in drought", "http://jxb.oupjournals.org/cgi/reprint/56/418/2061.pdf", "Abscisic acid in roots."),
            row(6, "Drought stress and abscisic acid signalling in roots.", "", "Stomata close."),
            row(7, "Cold acclimation and the CBF regulon", "http://journal.example/cold", "Cold induces CBF genes."),
            row(19, "Arabidopsis thaliana flowers in spring.", "", "Petals open."));
        for (int i = 8; i <= 18; i++)
            TestSupport.sql(Config.SEARCHDB_STR, row(i, "Leaf " + i, "http://www.plantcell.org/" + i + ".pdf", "Auxin in leaf " + i + "."));
        Config.INDEX_DIRECTORY = Files.createTempDirectory("profilers").toString();
        run(NRIndexer::main);
        // Clears Meta's closed connection, so the profilers can query again.
        SearchData.reopenMeta();
        at = TestSupport.file("# term\talias\nauxin\tPIN1\nabscisic acid\tdrought\ncold\tCBF\nspring\tflowers\n");
    }

    @Test
    public void profilerCountsPubMedTitlesAndFullTexts() throws Exception {
        String out = run(Profiler::main, at, "1", "0");
        assertTrue(out, out.contains("Load titles for genes+development\nretstart: 0\n"));
        // Auxin gets 2 PubMed titles (rows 1 and 2, since row 3 is missing) and 12 full texts
        // (rows 4 and 8 to 18). Abscisic acid gets 1 and 1 from rows 6 and 5. Cold, found only in
        // row 7, gets none. Spring counts row 19's title despite its markup.
        assertTrue(out, out.endsWith("\n2,12\n1,1\n0,0\n1,0\nDone with profiling!\n"));
    }

    @Test
    public void allProfilerAddsPubMedAndPmcCountsOfBothColumns() throws Exception {
        String out = run(AllProfiler::main, at, "0", "0,1");
        // Each term goes out as an OR query of term and alias, and AllProfiler appends two more
        // counts to each line.
        assertTrue(out, out.endsWith("\n(\"auxin\" OR \"PIN1\"),2,12,2,1\n"
            + "(\"abscisic acid\" OR \"drought\"),1,1,1,0\n(\"cold\" OR \"CBF\"),0,0,1,0\n(\"spring\" OR \"flowers\"),1,0,1,0\nDone with profiling!\n"));
    }

    @Test
    public void missingArgumentsAndEmptyColumnList() throws Exception {
        for (TestSupport.Main m : new TestSupport.Main[] {Profiler::main, AllProfiler::main}) {
            assertTrue(run(m, at, "0").endsWith("column: number from left to right, e.g., 0,1,3 for column 0, 1, or 3"
                + " from left to right\n[exit -1]\n"));
            // A column list holding only a comma is reported without an exit, and the run still
            // finishes.
            assertTrue(run(m, at, "0", ",").endsWith("Read at file\nbad column specification\nDone with profiling!\n"));
        }
    }
}
