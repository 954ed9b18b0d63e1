/*
 * Checks the command-line query program and the hit lists produced for rewritten query text,
 * against six records that SearchData.load writes under a temporary folder before any test runs.
 * The first test runs NRQuery's main and compares the printed ids as a sorted set. The second
 * asserts SearchData.hits for queries that differ in case, operators, ranges or a leading
 * asterisk.
 */
package org.almetra.query;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.almetra.SearchData;
import org.almetra.TestSupport;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NRQueryTest {
    @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass public static void load() throws Exception {
        SearchData.load(6, tmp.getRoot());
    }

    @Test public void mainPrintsEachHitOnce() throws Exception {
        String[] lines = TestSupport.run(NRQuery::main, "akt1").split("\n");
        assertEquals("Command line query: akt1", lines[0]);
        // The first line echoes the query and the second is skipped; each remaining line carries
        // one id behind a "Records:\t" prefix, which is stripped so the ids can be sorted and
        // compared regardless of print order.
        String[] ids = Arrays.copyOfRange(lines, 2, lines.length);
        for (int i = 0; i < ids.length; i++)
            ids[i] = ids[i].replace("Records:\t", "");
        assertEquals("1,2,3,4,5,6", SearchData.sorted(Arrays.asList(ids)));
    }

    @Test public void queryIsRewrittenBeforeParsing() throws Exception {
        assertEquals("", SearchData.hits(""));                        // empty box: no hits, no error
        assertEquals("2,4,6", SearchData.hits("AKT1 AND Title:Lung")); // lower-cased, AND kept as &&
        // With six records, AND NOT lung leaves the odd ids, the complement of the even ids that
        // Title:Lung gave above.
        assertEquals("1,3,5", SearchData.hits("akt1 AND NOT lung"));
        assertEquals("1,3,5", SearchData.hits("date:[2003 TO 2005]"));  // TO stays upper case
        assertEquals("1,2,3,4,5,6", SearchData.hits("*akt1"));          // leading asterisk dropped
        assertEquals("1,3,5", SearchData.hits("identifier:(\"pubmedcentral\")"));
    }
}
