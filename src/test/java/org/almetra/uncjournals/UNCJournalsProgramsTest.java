/*
 * Before each test, builds three one-sheet jxl workbooks and loads them into the journals database
 * with InsertUNCJournals. The tests then check the tables filled, the grouped workbook that
 * QueryUNCJournals writes, and the report RemoveQuotations prints. Titles come back upper-cased,
 * and library titles are cut before " / ". Each of the five journals in the fixture ends up on one
 * group sheet.
 */
package org.almetra.uncjournals;

import static org.junit.Assert.*;

import java.io.File;

import jxl.Sheet;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.almetra.TestSupport;
import org.almetra.config.Config;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UNCJournalsProgramsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** A workbook with one sheet: a header row of cols cells, then the rows. */
    private String book(String name, String sheetName, int cols, String[]... rows) throws Exception {
        File file = tmp.newFile(name);
        WritableWorkbook w = Workbook.createWorkbook(file);
        WritableSheet s = w.createSheet(sheetName, 0);
        // Header cells h0 to h(cols - 1) make the sheet at least cols wide even when data rows are
        // shorter.
        for (int c = 0; c < cols; c++) s.addCell(new Label(c, 0, "h" + c));
        for (int r = 0; r < rows.length; r++)
            for (int c = 0; c < rows[r].length; c++) s.addCell(new Label(c, r + 1, rows[r][c]));
        w.write();
        w.close();
        return file.getPath();
    }

    @Before
    public void load() throws Exception {
        // The tables are dropped rather than emptied, and the asserts show the insert run creates
        // all three again.
        TestSupport.sql(Config.UNCJOURNALSDB_STR, "DROP TABLE IF EXISTS facultyPublished, librarySubscribed, uncSubscribed");
        // The faculty count "1,200" loads as 1200 and the empty count as -1. Library rows fill the
        // first and fifth of ten columns, and the unc sheet name is used exactly as written.
        String faculty = book("f.xls", "Sheet1", 4, new String[] { "nature", "1,200", "2004", "NPG" },
            new String[] { "Cell", "2", "2005", "CP" }, new String[] { "Obscure Studies", "", "2003", "SP" });
        String library = book("l.xls", "Original", 10, new String[] { "Nature / London", "", "", "", "NPG Ltd" },
            new String[] { "Lancet", "", "", "", "Elsevier" });
        String unc = book("u.xls", "XII-SER Loop June 2005", 24, new String[] { "Cell Press", "Cell" },
            new String[] { "Wiley", "Hepatology" });
        // A complete load prints "Finished!" as its last line.
        assertTrue(TestSupport.run(InsertUNCJournals::main, faculty, library, unc).endsWith("Finished!\n"));
    }

    @Test
    public void insertLoadsTheThreeTables() throws Exception {
        assertEquals("NATURE:1200,CELL:2,OBSCURE STUDIES:-1", TestSupport.column(Config.UNCJOURNALSDB_STR,
            "SELECT CONCAT(sourceTitle, ':', groupCount) FROM facultyPublished ORDER BY id"));
        assertEquals("NATURE,LANCET", TestSupport.column(Config.UNCJOURNALSDB_STR, "SELECT printTitleName FROM librarySubscribed"));
        assertEquals("CELL,HEPATOLOGY", TestSupport.column(Config.UNCJOURNALSDB_STR, "SELECT title FROM uncSubscribed"));
        // Passing one file instead of three prints usage and exits with -1.
        assertTrue(TestSupport.run(InsertUNCJournals::main, "a.xls").matches("(?s)Usage.*\\[exit -1\\]\n"));
    }

    @Test
    public void queryWritesTheFiveGroups() throws Exception {
        String out = new File(tmp.getRoot(), "out.xls").getPath();
        // Given only the output path, the program writes a workbook; its sheets are read back in
        // file order, skipping row 0 of each.
        TestSupport.run(QueryUNCJournals::main, out);
        StringBuilder sb = new StringBuilder();
        for (Sheet s : Workbook.getWorkbook(new File(out)).getSheets()) {
            sb.append(s.getName()).append(":");
            for (int r = 1; r < s.getRows(); r++) sb.append(s.getCell(0, r).getContents()).append(",");
        }
        // Nature is in faculty and library lists, Cell in faculty and unc, Lancet only in library,
        // Hepatology only in unc, and Obscure Studies only in faculty; each lands in its own
        // group.
        assertEquals("group5:OBSCURE STUDIES,group4:HEPATOLOGY,group3:LANCET,group2:CELL,group1:NATURE,", sb.toString());
        assertTrue(TestSupport.run(QueryUNCJournals::main).matches("(?s)Usage.*\\[exit -1\\]\n"));
    }

    @Test
    public void removeQuotationsPrintsStrippedValues() throws Exception {
        // Quotes wrap row 1's area and row 2's journal; the report names only the stripped field
        // of each row.
        TestSupport.sql(Config.UNCJOURNALSDB_STR, "DELETE FROM unc",
            "INSERT INTO unc (id, dept, area, journal) VALUES (1, 'Med', '\"Oncology\"', 'Cell'), (2, 'Med', 'Heart', '\"Circulation\"')");
        assertEquals("id: 1, area: Oncology\nid: 2, journal: Circulation\n", TestSupport.run(RemoveQuotations::main));
    }
}
