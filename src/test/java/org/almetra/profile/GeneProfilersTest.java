/*
 * Runs the gene profiling programs on five metadata rows and two kgXref entries and compares the
 * per-gene counts they print. The tables are reset before each test; tests that need an index,
 * another GENE_TYPE or the review database prepare these themselves. The count methods keep their
 * totals in static fields, which the case-and-position test reads right after each call.
 */
package org.almetra.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.almetra.SearchData;
import org.almetra.TestSupport;
import org.almetra.config.Config;
import org.almetra.index.NRIndexer;
import org.junit.Before;
import org.junit.Test;

/**
 * The gene profilers on two genes: COMT in titles and descriptions (row 4 repeats row 1's
 * description), DRD2 only in full text, in pnas, ajp and plantcell rows.
 */
public class GeneProfilersTest {
    private static final String S = Config.SEARCHDB_STR;

    /**
     * Builds a metadata insert with single blanks in the unused columns. The values go into the
     * SQL unescaped, so none may contain a quote.
     */
    private static String row(int id, String title, String desc, String ft, String url, String pmid) {
        return "INSERT INTO metadata (id,title,subject,creator,source,relation,contributor,format,"
                + "identifier,language,coverage,rights,publisher,date,description,type,fulltxt,pmid)"
                + " VALUES (" + id + ",'" + title + "',' ',' ',' ',' ',' ',' ','" + url
                + "',' ',' ',' ',' ',' ','" + desc + "',' ','" + ft + "','" + pmid + "')";
    }


    @Before
    public void rows() throws Exception {
        TestSupport.sql(S, "TRUNCATE metadata", "DELETE FROM kgXref",
                row(1, "Study of COMT in schizophrenia", "We typed COMT here.",
                        "Full text on COMT. Then COMT again in schizophrenia.", "http://www.pnas.org/1.pdf", "101"),
                row(2, "Dopamine receptor study", "An abstract on receptors.",
                        "The gene DRD2 was typed in schizophrenia; DRD2 and DRD2 again.",
                        "http://ajp.psychiatryonline.org/2.pdf", "102"),
                row(3, "Root growth", "On roots.", "Here DRD2 appears once.", "http://www.plantcell.org/3.pdf", "103"),
                row(4, "A COMT reprint", "We typed COMT here.", "Reprint: COMT in schizophrenia.",
                        "http://www.genesdev.org/4.pdf", "104"),
                row(5, "Dopamine copy", "Copy.", "Copy: DRD2 in schizophrenia.", "http://www.pnas.org/5.pdf", "101"),
                "INSERT INTO kgXref VALUES ('uc002zsl','NM_000754','P21964','COMT_HUMAN','comt','NM_000754',"
                        + "'NP_000745','catechol-O-methyltransferase'), ('uc001pnm','NM_000795','P14416',"
                        + "'DRD2_HUMAN','DRD2','NM_000795','NP_000786','dopamine receptor D2')");
    }

    @Test
    public void pgCountsRowsWithoutGeneInTitleOrDescription() throws Exception {
        String out = TestSupport.run(DBProfilerPg::main, TestSupport.file("x COMT\ny DRD2\n"));
        // The first number counts rows with the gene only in full text, the second rows with it
        // anywhere. COMT is in the titles of rows 1 and 4, giving 0 and 2; DRD2 is only in the
        // full texts of rows 2, 3 and 5, giving 3 and 3.
        assertTrue(out, out.contains("COMT: 0,2\nDRD2: 3,3\nFinished!"));
    }

    @Test
    public void reviewProfilersCountFullTextOnlyAndAny() throws Exception {
        String genes = TestSupport.file("COMT\nDRD2\n");
        // The Hg program prints the same pair twice, first with schizophrenia required, which
        // drops DRD2's row 3 and gives 2,2, then for the gene alone.
        assertEquals("COMT: 0,2\nDRD2: 3,3\nDone with profiling!\n",
                TestSupport.run(DBProfilerPgReview::main, genes));
        // with schizophrenia required, then the gene alone
        assertEquals("COMT: 0,2,0,2\nDRD2: 2,2,3,3\nDone with profiling!\n",
                TestSupport.run(DBProfilerHgReview::main, genes));
    }

    // Fields: ft, any, ft instances, any instances, then ft/any for pnas, ajp, archpsyc, uchicago.
    // COMT: title match, so no ft row; row 4 repeats a matching description and is skipped.
    @Test
    public void paperProfilersCountInstancesAndJournals() throws Exception {
        String genes = TestSupport.file("# comment\nx COMT\ny DRD2\n");
        // COMT's four instances are row 1's title, its description and its two full-text mentions.
        // DRD2's five are three in row 2 and one each in rows 3 and 5, with row 5 in the first
        // journal pair and row 2 in the second.
        assertEquals("COMT: 0,1,0,4,0,1,0,0,0,0,0,0\nDRD2: 3,3,5,5,1,1,1,1,0,0,0,0\nDone with profiling!\n",
                TestSupport.run(DBProfilerPgPaper::main, genes));
        // Requiring schizophrenia drops DRD2's row 3, taking its rows to 2 and its instances to 4;
        // the COMT row already mentions schizophrenia.
        assertEquals("COMT: 0,1,0,4,0,1,0,0,0,0,0,0\nDRD2: 2,2,4,4,1,1,1,1,0,0,0,0\nDone with profiling!\n",
                TestSupport.run(DBProfilerHgPaper::main, genes));
    }

    // Adds both and neither after the instances; other types bucket plantcell, plantphysiol,
    // genesdev, jxb; the last pair is Other.
    @Test
    public void geneSearchStatHumanFromFileOtherTypeFromKgXref() throws Exception {
        // For human genes, row 3's journal has no bucket of its own, so DRD2's row 3 lands in the
        // final Other pair.
        assertEquals("COMT: 0,1,0,4,1,0,0,1,0,0,0,0,0,0,0,0\nDRD2: 3,3,5,5,0,0,1,1,1,1,0,0,0,0,1,1\n"
                + "Done with profiling!\n", TestSupport.run(GeneSearchStat::main, TestSupport.file("x COMT\ny DRD2\n")));
        Config.GENE_TYPE = "plant";
        try {
            // With GENE_TYPE plant and no gene file, genes come from kgXref. The line gains two
            // fields, row 3 moves out of Other into its own bucket, and row 2 moves into Other.
            assertEquals("COMT: 0,1,0,4,1,0,0,1,0,0,0,0,0,0,0,0,0,0\nDRD2: 3,3,5,5,0,0,1,1,1,1,0,0,0,0,0,0,1,1\n"
                    + "Done with profiling!\n", TestSupport.run(GeneSearchStat::main));
        } finally {
            Config.GENE_TYPE = "human";
        }
    }

    // GeneSearchStat matches upper case only (a lower-case hit is "neither"), the Paper programs any
    // case; an occurrence at the very start or end of a field counts, and a symbol is matched as written.
    @Test
    public void countingRulesCaseAndPosition() throws Exception {
        TestSupport.sql(S, "TRUNCATE metadata",
                row(1, "On comt", "Abstract.", "Text about comt.", "http://www.pnas.org/1.pdf", "1"),
                row(2, "COMT first", "Abstract two.", "COMT starts it.", "http://www.pnas.org/2.pdf", "2"),
                row(3, "Gene AB1x2 in leaves", "Abstract three.", "Text.", "http://www.pnas.org/3.pdf", "3"));
        try (Connection c = DriverManager.getConnection(S);
             ResultSet rs = c.createStatement().executeQuery(
                     "SELECT title, description, fulltxt, identifier FROM metadata ORDER BY id")) {
            // Row 1's lower-case comt counts as neither, so only row 2, with COMT in both title
            // and full text, is any and both, and rows 1 and 3 are neither.
            GeneSearchStat.count(rs, "COMT");
            assertEquals("1,1,2", GeneSearchStat.anyCnt + "," + GeneSearchStat.bothCnt + "," + GeneSearchStat.bothNotCnt);
            GeneSearchStat.count(rs, "AB1.2");
            // The dot is matched literally, so AB1x2 does not match and all three rows are
            // neither. The zero any count also shows the counters restart on each call.
            assertEquals("0,3", GeneSearchStat.anyCnt + "," + GeneSearchStat.bothNotCnt);
            DBProfilerPgPaper.count(rs, "COMT");
            // Paper matching ignores case, so rows 1 and 2 both count and give 2+2 instances. Both
            // have COMT in the title, so the full-text-only journal count stays 0.
            assertEquals("2,0,4", DBProfilerPgPaper.anyCnt + "," + DBProfilerPgPaper.ftPnasCnt + ","
                    + DBProfilerPgPaper.anyInstCnt);
            DBProfilerHgPaper.count(rs, "COMT");
            assertEquals("2,0,4", DBProfilerHgPaper.anyCnt + "," + DBProfilerHgPaper.ftPnasCnt + ","
                    + DBProfilerHgPaper.anyInstCnt);
        }
    }

    // Row 4 then has COMT at the start of its title and full text, and a NULL subject.
    @Test
    public void hgAllCountsMetadataAndFullTextHitsFromTheIndex() throws Exception {
        TestSupport.sql(S, "UPDATE metadata SET title='COMT and a COMT reprint', subject=NULL,"
                + " fulltxt='COMT in schizophrenia, reprint.' WHERE id=4");
        Config.INDEX_DIRECTORY = Files.createTempDirectory("hgall").toString();
        NRIndexer.main(new String[0]);
        SearchData.reopenMeta();
        String out = TestSupport.run(DBProfilerHgAll::main, "1");
        assertTrue(out, out.contains("2,2,5,3\n0,3,0,5\n"));
    }

    @Test
    public void reviewAnalyzerPrintsTypeAndRatingOncePerListedDoc() throws Exception {
        String r = Config.REVIEWDB_STR;
        TestSupport.sql(r, "DELETE FROM reviews", "DELETE FROM queries",
                "INSERT INTO queries VALUES (1,'s1','fulltxt'),(2,'s1','meta'),(3,'s2','fulltxt')",
                "INSERT INTO reviews VALUES ('7','d1',1,5),('7','d2',2,3),('7','d1',2,4),('7','d3',3,2),"
                        + "('7','d4',1,1),('8','d2',1,5)");
        // Only user 7's reviews on session s1 queries for listed docs print. d1 appears once
        // though it was reviewed under queries 1 and 2, d3's query belongs to s2, and d4 is not in
        // the file.
        assertEquals("1: 5\n2: 3\n", TestSupport.run(ReviewAnalyzer::main, "7", "s1", TestSupport.file("d1\nd2\nd3\n")));
    }

    @Test
    public void missingArgumentsPrintUsage() throws Exception {
        assertTrue(TestSupport.run(DBProfilerPg::main).startsWith("Usage: dbProfilePg gene_file\n[exit -1]"));
        assertTrue(TestSupport.run(DBProfilerPgReview::main).startsWith("Usage: dbProfilePgReview"));
        assertTrue(TestSupport.run(DBProfilerHgReview::main).startsWith("Usage: dbProfileHgReview"));
        assertTrue(TestSupport.run(DBProfilerHgAll::main).startsWith("Usage: dbprofilehg graph"));
        assertTrue(TestSupport.run(ReviewAnalyzer::main, "7", "s1").startsWith("Usage: reviewAnalyzer"));
    }
}
