/*
 * Runs the four harvesters' mains with config files under stubs/cfg, with StandIn started once for
 * the class, and reads what they stored from the search database. Each test deletes its own key
 * range and sometimes inserts an existing row first. The asserts can then show that a stored row
 * is skipped or updated rather than duplicated. The last test gives all four mains a config line
 * that is one field short.
 */
package org.almetra.spider;

import static org.almetra.TestSupport.column;
import static org.almetra.TestSupport.run;
import static org.almetra.TestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.almetra.StandIn;
import org.almetra.TestSupport;
import org.almetra.config.Config;
import org.junit.BeforeClass;
import org.junit.Test;

/** The harvesters on the example records of stubs/data, served by the net stand-in. */
public class HarvestersTest {
    static final String DB = Config.SEARCHDB_STR;

    @BeforeClass
    public static void standIn() throws Exception {
        StandIn.start();
    }

    @Test
    // 16000105 has no abstract (the one before it has two sections) and is skipped though its PDF is served
    public void fetcherStoresServedPdfsSkipsMissingPdfAndStoredPmid() throws Exception {
        // 16000103 is stored before the run; afterwards it appears once and keeps the title
        // "stored before".
        sql(DB, "DELETE FROM metadata WHERE pmid LIKE '1600%'",
                "INSERT INTO metadata (title, pmid) VALUES ('stored before', '16000103')");
        String out = run(Fetcher::main, "stubs/cfg/fetcher.cfg");
        // 16000101's PDF cannot be reached, so only 16000102 and the pre-stored 16000103 remain in
        // the range.
        assertTrue(out.contains("cannot access (PMID: 16000101)"));
        assertEquals("16000102,16000103", column(DB, "SELECT pmid FROM metadata WHERE pmid LIKE '1600%' ORDER BY pmid"));
        assertEquals("stored before", column(DB, "SELECT title FROM metadata WHERE pmid = '16000103'"));
        // The identifier column holds the URL of the PDF that was fetched.
        assertEquals("http://www.plantcell.org/cgi/reprint/17/8/2172.pdf",
                column(DB, "SELECT identifier FROM metadata WHERE pmid = '16000102'"));
        assertTrue(column(DB, "SELECT fulltxt FROM metadata WHERE pmid = '16000102'")
                .contains("PIN1 polarity points auxin to the sites of leaf initiation."));
    }

    @Test
    public void geneDBBuilderAddsGenesOfTheTermOnce() throws Exception {
        // 817564 is stored in advance and keeps its name "stored before". 4324212 is cleared too,
        // but no row for it comes back. Because of ORDER BY id, the existing row comes first.
        sql(DB, "DELETE FROM gene WHERE geneid IN ('827000', '839012', '817564', '818163', '4324212')",
                "INSERT INTO gene (name, geneid) VALUES ('stored before', '817564')");
        run(GeneDBBuilder::main, "stubs/cfg/genedb.cfg");
        // 827000, first of the batch, has no locus tag, two protein names and no closing parenthesis
        assertEquals("stored before/817564,agamous-like 24 /AGL24//827000,apetala 1 /AP1/AT1G69120/839012,"
                + "floral homeotic protein APETALA 3//AT3G54340/818163",
                column(DB, "SELECT CONCAT_WS('/', name, symbol, locus, geneid) FROM gene "
                        + "WHERE geneid IN ('827000', '839012', '817564', '818163', '4324212') ORDER BY id"));
    }

    @Test
    public void meshAdderUpdatesRowsWhosePmidMatches() throws Exception {
        // 16000201 keeps only its title "other journal" and gets no date, MeSH or abstract, while
        // the three 16000 rows listed before it are filled in.
        sql(DB, "DELETE FROM metadata WHERE pmid LIKE '1600%'",
                "INSERT INTO metadata (title, pmid) VALUES ('', '16000102'), ('', '16000104'), ('', '16000105'),"
                + " ('other journal', '16000201')");
        run(MeshAdder::main, "stubs/cfg/meshadd.cfg");
        // 16000104 has a two-section abstract and no article date, 16000105 no abstract
        assertEquals("Auxin transport by PIN1 shapes leaf primordia.|2005-07-15|"
                + "Indoleacetic Acids(Y)!metabolism(N):|Plant Leaves(N)!growth & development(Y):||"
                + "The auxin efflux carrier PIN1 marks the sites of leaf initiation at the shoot apex of Arabidopsis thaliana.,"
                + "Strigolactones and shoot branching.|Arabidopsis(N)!||"
                + "Strigolactones inhibit shoot branching. MAX2 perceives them in buds.,"
                + "Shoot branching without an abstract.|Arabidopsis(N)!|,"
                + "other journal",
                column(DB, "SELECT CONCAT_WS('|', title, date, mesh, description) FROM metadata "
                        + "WHERE pmid LIKE '1600%' ORDER BY pmid"));
    }

    @Test
    public void nucleoDBBuilderMergesSynonymsOfOneGeneid() throws Exception {
        sql(DB, "DELETE FROM nucleotide WHERE geneid IN ('839012', '818163', '4324212')");
        run(NucleoDBBuilder::main, "stubs/cfg/nucleodb.cfg");
        // The comma in ATAP3,APETALA3 is 818163's merged synonym list, not a row break. Ordered by
        // geneid, 818163 precedes 839012, and 4324212 has no row at all.
        assertEquals("AP3/AT3G54340/ATAP3,APETALA3/ref|NM_115293.4|/gi|42565840,"
                + "AP1/AT1G69120/AGL7/ref|NM_105581.3|/gi|30683279",
                column(DB, "SELECT CONCAT_WS('/', gene, locus, synonym, ref, gi) FROM nucleotide "
                        + "WHERE geneid IN ('839012', '818163', '4324212') ORDER BY geneid"));
    }

    @Test
    public void configLineWithAFieldMissingIsRefused() throws Exception {
        // With a field missing, every main prints the same refusal and exits with -1, which
        // appears in the captured output as "[exit -1]".
        String cfg = TestSupport.file("1 0 2\n");
        for (TestSupport.Main m : new TestSupport.Main[] {Fetcher::main, GeneDBBuilder::main, MeshAdder::main, NucleoDBBuilder::main})
            assertEquals("bad config file\n[exit -1]\n", run(m, cfg));
    }
}
