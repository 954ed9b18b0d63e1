/*
 * Checks Meta's MeSH clustering on SearchData's four records, both through main and through
 * meshView with zero, positive, too-large and negative cutoffs. The records and index are built
 * once for the class in a temporary folder that every test shares.
 */
package org.almetra.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.TreeMap;

import org.almetra.SearchData;
import org.almetra.TestSupport;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MetaTest {
    @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass public static void load() throws Exception {
        SearchData.load(4, tmp.getRoot());
    }

    @Test public void mainPrintsClustersOfAllHits() throws Exception {
        // With cutoff 1, all four records fall under both top-level terms.
        String out = TestSupport.run(Meta::main, "akt1", "1");
        assertTrue(out, out.contains("Neoplasms (4)") && out.contains("Organisms (4)"));
        out = TestSupport.run(Meta::main, "akt1", "-1");
        assertTrue(out, out.contains("Breast Neoplasms (2)") && out.contains("Lung Neoplasms (2)")
            && out.contains("Animals (4)"));
        // Without a cutoff, main prints usage and exits with -1, which run records.
        assertTrue(TestSupport.run(Meta::main, "akt1").endsWith("e.g., meta akt1 2\n[exit -1]\n"));
    }

    private static String clusters(int cutoff) throws Exception {
        // The TreeMap sorts the clusters by name, so the expected strings are stable.
        return new TreeMap(Meta.meshView(Arrays.asList("1", "2", "3", "4"), cutoff)).toString();
    }

    @Test public void meshViewCutsFromTheTopOrTheBottom() throws Exception {
        assertEquals("{Breast Neoplasms, Male=[1, 3], Carcinoma, Lung=[2, 4], Humans=[1, 3], Mice=[2, 4], almetra=[0]}",
            clusters(0));
        assertEquals("{Neoplasms=[1, 2, 3, 4], Organisms=[1, 2, 3, 4], almetra=[3]}", clusters(1));
        // from the top, paths without a third dot (Humans, Mice) drop out
        assertEquals("{Breast Neoplasms=[1, 3], Lung Neoplasms=[2, 4], almetra=[3]}", clusters(3));
        assertEquals("{}", clusters(4));
        // from the bottom, each path climbs its own number of levels
        assertEquals("{Animals=[1, 2, 3, 4], Breast Neoplasms=[1, 3], Lung Neoplasms=[2, 4], almetra=[3]}", clusters(-1));
        assertEquals("{Neoplasms by Site=[1, 2, 3, 4], Organisms=[1, 2, 3, 4], almetra=[3]}", clusters(-2));
    }
}
