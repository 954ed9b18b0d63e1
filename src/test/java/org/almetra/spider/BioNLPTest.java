/*
 * Starts StandIn, runs BioNLP's main on a sentence given as two arguments, and checks the printed
 * abbreviation and gene-name reports, including their counts, order and scores.
 */
package org.almetra.spider;

import static org.junit.Assert.assertTrue;

import org.almetra.StandIn;
import org.almetra.TestSupport;
import org.junit.Test;

/** BioNLP through the stand-in's XML-RPC service. */
public class BioNLPTest {

    @Test
    public void findsAbbreviationsAndGeneNamesOfTheText() throws Exception {
        StandIn.start();
        // The split falls inside "tumor necrosis factor", yet TNF's long form comes back whole, so
        // the arguments are joined before analysis.
        String out = TestSupport.run(BioNLP::main, "The epidermal growth factor receptor (EGFR) and tumor",
            "necrosis factor (TNF) act on AKT1.");
        assertTrue(out, out.contains("I found 2 possible abbreviation(s).\nABBREVIATION=EGFR\n"
            + "LONG FORM=epidermal growth factor receptor\nSCORE=1.0\n\nABBREVIATION=TNF\nLONG FORM=tumor necrosis factor\n"));
        assertTrue(out, out.contains("I found 3 possible gene or protein name(s).\nNAME=epidermal growth factor receptor\n"
            + "SCORE=0.67\n\nNAME=EGFR\nSCORE=0.67\n\nNAME=AKT1\nSCORE=0.5\n"));
    }
}
