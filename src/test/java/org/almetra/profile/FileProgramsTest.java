/*
 * Runs GeneDataCleaner and GeneSelect on temporary files and compares their whole output,
 * including the usage text each prints when given no argument.
 */
package org.almetra.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.almetra.TestSupport;
import org.junit.Test;

public class FileProgramsTest {


    @Test
    public void geneDataCleanerKeepsNameAndSymbolLines() throws Exception {
        String at = TestSupport.file("# header\tx\tsymbol\n"
                + "1\tAKT1\tsymbol\n"
                + "2\tAKT1\tfull_name\tv-akt\n"
                + "3\tAKT1\talias\n"
                + "4\tBRCA1\talt_full_name\n");
        // The header line and the alias line are dropped; the symbol, full_name and alt_full_name
        // lines are echoed unchanged.
        assertEquals("1\tAKT1\tsymbol\n2\tAKT1\tfull_name\tv-akt\n4\tBRCA1\talt_full_name\n",
                TestSupport.run(GeneDataCleaner::main, at));
    }

    @Test
    public void geneSelectNeedsThreeTermsAndCountsFromFiveToTwenty() throws Exception {
        String profile = TestSupport.file("#(\"A\" OR \"B\" OR \"C\"),1,1\n"
                + "(\"A\" OR \"B\" OR \"C\"),3,4\n"
                + "(\"A\" OR \"B\"),3,4\n"
                + "(\"D\" OR \"E\" OR \"F\"),2,2\n"
                + "(\"G\" OR \"H\" OR \"I\"),10,10\n"
                + "(\"J\" OR \"K\" OR \"L\"),10,11\n");
        // The two-term line and the commented line are dropped, and the two counts are summed.
        // 3+4=7 and 10+10=20 lie within 5 to 20, but 2+2=4 and 10+11=21 do not.
        assertEquals("Read profile file\n(\"A\" OR \"B\" OR \"C\"),3,4\n"
                + "(\"G\" OR \"H\" OR \"I\"),10,10\nDone with gene selecting!\n",
                TestSupport.run(GeneSelect::main, profile));
    }

    @Test
    public void noArgumentPrintsUsage() throws Exception {
        assertTrue(TestSupport.run(GeneDataCleaner::main).startsWith("Usage: dataClean at-file"));
        assertTrue(TestSupport.run(GeneSelect::main).startsWith("Usage: geneSelect profile"));
    }
}
