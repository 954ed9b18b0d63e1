package org.almetra;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.almetra.config.Config;
import org.almetra.core.Meta;
import org.almetra.index.NRIndexer;
import org.almetra.query.NRQuery;
import org.almetra.query.QueryArgs;

/**
 * Rows and index shared by the Index and search tests: odd records are on male breast cancer
 * (Humans), even ones on lung carcinoma (Mice), all mention akt1; the MeSH tree is four levels deep.
 */
public class SearchData {

    /** Empties metadata and meshtree, inserts records 1..n and builds the index in dir with NRIndexer. */
    public static void load(int n, File dir) throws Exception {
        TestSupport.sql(Config.SEARCHDB_STR, "TRUNCATE metadata", "DELETE FROM meshtree",
            "INSERT INTO meshtree(term, path) VALUES ('Neoplasms','C04'), ('Neoplasms by Site','C04.588'),"
            + " ('Breast Neoplasms','C04.588.180'), ('Breast Neoplasms, Male','C04.588.180.260'),"
            + " ('Lung Neoplasms','C04.588.894'), ('Carcinoma, Lung','C04.588.894.520'), ('Organisms','B01'),"
            + " ('Animals','B01.050'), ('Humans','B01.050.150'), ('Mice','B01.050.199')");
        add(1, n);
        Config.INDEX_DIRECTORY = dir.getPath();
        TestSupport.run(NRIndexer::main);
        reopenMeta();
    }

    /** Inserts records from..to. */
    public static void add(int from, int to) throws Exception {
        for (int i = from; i <= to; i++) {
            boolean odd = i % 2 == 1;
            TestSupport.sql(Config.SEARCHDB_STR, "INSERT INTO metadata (id, title, creator, identifier, date,"
                + " fulltxt, mesh) VALUES (" + i + ", 'Akt1 in " + (odd ? "male breast cancer" : "lung carcinoma")
                + " " + i + "', 'Smith J', '" + (odd ? "http://www.pubmedcentral.nih.gov/articlerender.fcgi?artid="
                : "http://journal.example/a") + i + "', '" + (odd ? "2004" : "2006") + "', 'On kinase akt1, record "
                + i + ".', '" + (odd ? "Breast Neoplasms, Male(Y)!genetics(N):|Humans(N)!|"
                : "Carcinoma, Lung(Y)!|Mice(N)!|") + "')");
        }
    }

    /** Meta.close() leaves its closed connection in place; the next Meta call in this JVM opens a new one. */
    public static void reopenMeta() throws Exception {
        for (String name : new String[] {"conn", "st"}) {
            Field f = Meta.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** The ids of all hits of the query, in id order, joined by ",". */
    public static String hits(String query) throws Exception {
        QueryArgs args = new QueryArgs();
        args.setQuery(query);
        return sorted(NRQuery.doQuery(args, true).getAllHitIDs());
    }

    public static String sorted(List ids) {
        List<String> list = new ArrayList<String>(ids);
        Collections.sort(list, Comparator.comparingInt(Integer::parseInt));
        return String.join(",", list);
    }
}
