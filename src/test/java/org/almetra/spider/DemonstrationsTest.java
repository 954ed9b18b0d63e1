/*
 * Compares the exact console output of two demonstration mains, MatchTest and the spider package's
 * Test class.
 */
package org.almetra.spider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.almetra.TestSupport;
import org.junit.Test;

public class DemonstrationsTest {

    @Test
    public void matchTestCountsComtInstances() throws Exception {
        assertEquals("# instances: 4\n", TestSupport.run(MatchTest::main));
    }

    @Test
    public void testRotatesBothArraysByOneTenth() throws Exception {
        // The class name is fully qualified because Test alone means the JUnit annotation imported
        // here.
        String out = TestSupport.run(org.almetra.spider.Test::main);
        // Start 9 puts the tenth element first, so j leads and a follows.
        assertTrue(out.startsWith("start is: 9\ntokens: \n0: j\n1: a\n"));
        assertTrue(out.contains("9: i\ntags: \n0: jj\n1: aa\n"));
        assertTrue(out.endsWith("9: ii\n"));
    }
}
