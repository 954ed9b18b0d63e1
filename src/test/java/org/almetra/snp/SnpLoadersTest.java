/*
 * Runs each SNP loader's main on workbooks or text files built here, then reads the loaded rows
 * back from the search database with SQL. Each test first clears or drops the tables it checks.
 * Workbooks are written with jxl through xls, and row pads each row to the width a sheet needs.
 * TAMAL text files go through TestSupport.file. Integer columns come back -1 where the cell or
 * field was empty, and the last TAMAL test reads rows through ResultSetTAMAL and matches them
 * against RecTAMAL flags.
 */
package org.almetra.snp;

import static org.almetra.TestSupport.column;
import static org.almetra.TestSupport.file;
import static org.almetra.TestSupport.run;
import static org.almetra.TestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.almetra.config.Config;
import org.junit.Test;

public class SnpLoadersTest {

    private static final String DB = Config.SEARCHDB_STR;

    /** A workbook of the given sheets: name, rows, name, rows ...; empty strings stay blank cells. */
    private static String xls(Object... sheets) throws Exception {
        // The file is removed when the JVM exits, so repeated runs leave no workbooks behind.
        File f = File.createTempFile("snp", ".xls");
        f.deleteOnExit();
        WritableWorkbook w = Workbook.createWorkbook(f);
        for (int k = 0; k < sheets.length; k += 2) {
            // Arguments alternate between a name and its rows, so k steps by 2, and sheet k / 2
            // places the sheets at 0, 1, 2 in argument order.
            WritableSheet s = w.createSheet((String) sheets[k], k / 2);
            String[][] rows = (String[][]) sheets[k + 1];
            for (int r = 0; r < rows.length; r++)
                for (int c = 0; c < rows[r].length; c++)
                    if (rows[r][c].length() > 0) s.addCell(new Label(c, r, rows[r][c]));
        }
        // The cells reach the file through write; close then releases it, and only the path is
        // handed to the loader.
        w.write();
        w.close();
        return f.getPath();
    }

    /** n cells: the given ones first, then fill. */
    private static String[] row(int n, String fill, String... first) {
        String[] a = new String[n];
        Arrays.fill(a, fill);
        // first must be no longer than n or arraycopy throws; row(16, "0", "BRCA1", "rs799917",
        // "chr17", "41244936", "1") gives those five cells followed by eleven zeros.
        System.arraycopy(first, 0, a, 0, first.length);
        return a;
    }

    @Test
    public void noArgumentPrintsUsage() throws Exception {
        // Each main, run with no arguments, prints a usage line; startsWith ignores whatever
        // follows it.
        assertTrue(run(InsertGene::main).startsWith("Usage: insertGene genedata picksnps"));
        assertTrue(run(InsertRefflat::main).startsWith("Usage: insertRefflat refflat"));
        assertTrue(run(InsertSNP::main).startsWith("Usage: insertSNP SNP_report"));
        assertTrue(run(InsertTAMAL::main).startsWith("Usage: insertTAMAL file"));
        assertTrue(run(InsertTAMALXLS::main).startsWith("Usage: insertTAMALXLS"));
    }

    @Test
    public void insertGeneLoadsGenedataAndPicksnps() throws Exception {
        sql(DB, "DELETE FROM genedata", "DELETE FROM picksnps");
        // Every sheet begins with a header row of "h" cells, which does not show up among the
        // loaded rows; only BRCA1 and TP53 do.
        String genes = xls("GENEDATA", new String[][] {row(7, "h"),
                {"BRCA1", "-", "chr17", "2", "41196312", "41277500", "81188"},
                {"TP53", "-", "chr17", "1", "7571720", "7590868", "19148"}});
        String snps = xls("PICKSNPS", new String[][] {row(16, "h"),
                row(16, "0", "BRCA1", "rs799917", "chr17", "41244936", "1")});
        assertTrue(run(InsertGene::main, genes, snps).contains("Done with InsertGene"));
        // Isoform and txslen come from the fourth and seventh cells, so the BRCA1 row gives 2 and
        // 81188.
        assertEquals("BRCA1:2:81188,TP53:1:19148", column(DB,
                "SELECT CONCAT(rfname, ':', isoform, ':', txslen) FROM genedata ORDER BY rfname"));
        // Coding 1 is the row's fifth cell, and SNPset1 0 comes from the zero fill behind it.
        assertEquals("rs799917:41244936:1:0", column(DB,
                "SELECT CONCAT(snpid, ':', position, ':', coding, ':', SNPset1) FROM picksnps"));
    }

    @Test
    public void insertRefflatStoresEmptyIntCellAsMinusOne() throws Exception {
        sql(DB, "DELETE FROM REFFLAT_ISOFORM");
        // The tenth cell is blank, so xls writes no Label for it and maxisolen reads back -1; the
        // eleventh cell, 50, becomes maxisolen_pctile.
        String refflat = xls("REFFLAT_ISOFORM", new String[][] {row(13, "h"), {"585", "BRCA1", "17",
                "-", "chr17", "2", "41196312", "41277500", "81188", "", "50", "0", "breast cancer 1"}});
        assertTrue(run(InsertRefflat::main, refflat).contains("Done with InsertRefflat"));
        assertEquals("585:BRCA1:-1:50:breast cancer 1", column(DB, "SELECT CONCAT(cbin, ':', rfname,"
                + " ':', maxisolen, ':', maxisolen_pctile, ':', rfproduct) FROM REFFLAT_ISOFORM"));
    }

    @Test
    public void insertSnpLoadsFourSheetsIncludingExceptColumn() throws Exception {
        // These tables are dropped rather than emptied, and the asserts below show InsertSNP
        // creates them itself.
        sql(DB, "DROP TABLE IF EXISTS README, VARDEF, SNPSTATS, ALL_SNPS");
        // The README note contains apostrophes that must survive the load intact, and ALL_SNPS has
        // a column named except, which the query below backquotes.
        String report = xls("README", new String[][] {{"notes"}, {"O'Neil's note"}},
                "VARDEF", new String[][] {row(4, "h"), {"ALL_SNPS", "except", "UCSC", "flag"}},
                "SNPSTATS", new String[][] {row(36, "h"), row(36, "1", "585", "BRCA1", "-", "chr17")},
                "ALL_SNPS", new String[][] {row(61, "h"), row(61, "0", "BRCA1", "chr17", "17", "585",
                        "rs799917", "1,234", "", "0", "0", "0", "0", "0", "0", "0", "1", "0", "0.25")});
        assertTrue(run(InsertSNP::main, report).contains("Done with InsertSNP"));
        assertEquals("O'Neil's note", column(DB, "SELECT notes FROM README"));
        assertEquals("except", column(DB, "SELECT variable FROM VARDEF"));
        assertEquals("BRCA1:1:1", column(DB, "SELECT CONCAT(rfname, ':', chr, ':', ht_tag_YRI) FROM SNPSTATS"));
        // The text cell "1,234" loads as basepos 1234 without its comma, and the blank seventh
        // cell gives chromEnd -1.
        assertEquals("1:rs799917:1234:-1:1:0.25", column(DB, "SELECT CONCAT(id, ':', snpid, ':', basepos,"
                + " ':', chromEnd, ':', `except`, ':', dbavmaf) FROM ALL_SNPS"));
    }

    /**
     * These are twenty-seven tab-separated names ending in a newline; loadTamal writes them a
     * second time between the two data rows.
     */
    private static final String TAMAL_HEADER = "cbin\tchrom\tsnpid\tchromEnd\thtSNPgab_CEU\thtSNPgab_HCB"
            + "\thtSNPgab_JPT\thtSNPgab_YRI\thtSNPtag_CEU\thtSNPtag_HCB\thtSNPtag_JPT\thtSNPtag_YRI"
            + "\tvar_dbsnp\tvar_hapmap\tvar_perleg\tvar_affy\tnonzero\tnonsynon\tsplice\tsynon\tintron"
            + "\tpromoter\tp99\tregpot\ttfbs\thtsnp_gab\thtsnp_tag\n";

    /** Loads a TAMAL text file with a repeated header and an empty htSNPgab_JPT field. */
    private static String loadTamal() throws Exception {
        sql(DB, "DROP TABLE IF EXISTS TAMAL");
        // rs1002's seventh field, htSNPgab_JPT, is empty: two tabs meet right after its HCB value.
        return run(InsertTAMAL::main, file(TAMAL_HEADER
                + "12\tchr22\trs1001\t15000000\t1\t0\t0\t0\t0\t0\t0\t1\t1\t1\t0\t0\t1\t1\t0\t0\t0\t0\t1\t0\t0\t1\t0\n"
                + TAMAL_HEADER
                + "12\tchr22\trs1002\t15000100\t0\t0\t\t0\t0\t0\t0\t0\t1\t0\t0\t0\t0\t0\t1\t0\t0\t0\t0\t0\t1\t0\t1\n"));
    }

    @Test
    public void insertTamalSkipsRepeatedHeaderAndStoresEmptyFieldAsMinusOne() throws Exception {
        assertTrue(loadTamal().contains("Done with InsertTAMAL"));
        // rs1001's twelfth field, 1, lands in htSNPtag_YRI, and rs1002's empty seventh field is
        // stored as -1.
        assertEquals("rs1001:0:1,rs1002:-1:0", column(DB,
                "SELECT CONCAT(snpid, ':', htSNPgab_JPT, ':', htSNPtag_YRI) FROM TAMAL ORDER BY id"));
        // an empty first or last field is empty too, and the fields between keep their columns
        sql(DB, "DROP TABLE IF EXISTS TAMAL");
        // Four leading fields, 22 ones and a trailing empty field make up all 27 columns of the
        // header; cbin and htsnp_tag come back -1 while the values between them keep their places.
        run(InsertTAMAL::main, file(TAMAL_HEADER + "\tchr22\trs1003\t15000200" + "\t1".repeat(22) + "\t\n"));
        assertEquals("-1:chr22:rs1003:1:-1", column(DB, "SELECT CONCAT(cbin, ':', chrom, ':', snpid, ':', htsnp_gab, ':', htsnp_tag) FROM TAMAL"));
    }

    @Test
    public void resultSetTamalReadsEveryRowAndItsFlags() throws Exception {
        loadTamal();
        // The three options chosen here map to three flag constants, and their sum is the mask; a
        // record matches only when all of the mask's bits are set in its flags.
        int gabCeuP99 = RecTAMAL.createFilterFlags("1", null, null, null, null, null, null, null, null,
                "1", null, null, "gabriel", null);
        assertEquals(RecTAMAL.HTSNP_GAB_FG + RecTAMAL.HTSNPGAB_CEU_FG + RecTAMAL.P99_FG, gabCeuP99);
        StringBuilder got = new StringBuilder();
        try (Connection c = DriverManager.getConnection(DB)) {
            ResultSetTAMAL rs = new ResultSetTAMAL(c.createStatement().executeQuery("SELECT id, chrom,"
                    + " snpid, chromEnd, htSNPgab_CEU, htSNPgab_HCB, htSNPgab_JPT, htSNPgab_YRI, htSNPtag_CEU,"
                    + " htSNPtag_HCB, htSNPtag_JPT, htSNPtag_YRI, nonsynon, splice, synon, intron, promoter,"
                    + " p99, regpot, tfbs, htsnp_gab, htsnp_tag FROM TAMAL ORDER BY id"));
            while (rs.next())
                got.append(rs.getString("snpid")).append(' ').append(rs.getInt("chromEnd"))
                        .append(' ').append(rs.getString("htSNPgab_JPT")).append(rs.getString("p99"))
                        .append(rs.getString("splice")).append(rs.getString("htsnp_gab"))
                        .append(rs.getString("htsnp_tag"))
                        .append((rs.getRec().getFlags() & gabCeuP99) == gabCeuP99 ? " match;" : ";");
        }
        // rs1002's htSNPgab_JPT reads "0" through ResultSetTAMAL, although the table holds -1 for
        // that field.
        assertEquals("rs1001 15000000 01010 match;rs1002 15000100 00101;", got.toString());
    }

    @Test
    public void insertTamalXlsLoadsChr22Sheet() throws Exception {
        sql(DB, "DROP TABLE IF EXISTS TAMAL");
        // The notes sheet comes first, yet only chr22 rows are loaded. This sheet is 22 columns
        // wide, and rs1002's only blank cell, the fifth, is the one that comes back as htsnp_gab
        // -1.
        String tamal = xls("notes", new String[][] {{"ignored"}}, "chr22", new String[][] {row(22, "h"),
                row(22, "1", "12", "chr22", "rs1001", "15000000"),
                row(22, "0", "12", "chr22", "rs1002", "15000100", "")});
        assertTrue(run(InsertTAMALXLS::main, tamal).contains("Done with InsertTAMALXLS"));
        assertEquals("rs1001:1:1:1,rs1002:-1:0:0", column(DB,
                "SELECT CONCAT(snpid, ':', htsnp_gab, ':', htsnp_tag, ':', tfbs) FROM TAMAL ORDER BY id"));
    }
}
