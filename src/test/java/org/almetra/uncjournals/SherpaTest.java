/*
 * Starts StandIn and runs Sherpa's main with no arguments, then checks the publisher rows it
 * writes to the journals database for ids 10, 27 and 30. Those rows are deleted first, so each run
 * starts without them.
 */
package org.almetra.uncjournals;

import static org.almetra.TestSupport.column;
import static org.almetra.TestSupport.run;
import static org.almetra.TestSupport.sql;
import static org.junit.Assert.assertEquals;

import org.almetra.StandIn;
import org.almetra.config.Config;
import org.junit.Test;

public class SherpaTest {

    @Test
    public void loadsThePublishersList() throws Exception {
        StandIn.start();
        String db = Config.UNCJOURNALSDB_STR;
        sql(db, "DELETE FROM publishers WHERE id IN ('10', '27', '30')");
        run(Sherpa::main);
        // Each condition is stored followed by ':'. ASPB has no pre-archive restriction, so that
        // field stays empty between "can" and "restricted".
        assertEquals("10|ASPB|can||restricted|12 months embargo|"
                + "Published source must be acknowledged:Link to publisher version required:|yellow,"
                + "27|CSHL Press|cannot|Not permitted|can|6 months embargo|"
                + "Publisher's version/PDF may be used after 6 months:|green",
                column(db, "SELECT CONCAT_WS('|', id, alias, prearchive, prerestrictions, postarchive, "
                        + "postrestrictions, conditions, romeocolour) FROM publishers WHERE id IN ('10', '27') ORDER BY id"));
        // a publisher without restrictions, conditions or copyright gets none of the one before
        assertEquals("30|Small Seed Press|white", column(db, "SELECT CONCAT_WS('|', id, name, prerestrictions, "
                + "postrestrictions, conditions, copyright, romeocolour) FROM publishers WHERE id = '30'"));
    }
}
