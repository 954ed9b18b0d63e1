package org.almetra;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.Permission;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

/** Runs a program's main with its output captured, and reaches the databases for set-up. */
public class TestSupport {

    public interface Main {
        void main(String[] args) throws Exception;
    }

    /** Thrown in place of System.exit, so a program's usage path can be tested. */
    public static class ExitTrap extends SecurityException {
        public final int status;
        ExitTrap(int status) { super("exit " + status); this.status = status; }
    }

    /** Output of main(args), stdout and stderr together; an exit ends it with "[exit N]". */
    public static synchronized String run(Main main, String... args) throws Exception {
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream capture = new PrintStream(buf, true, "UTF-8");
        System.setOut(capture);
        System.setErr(capture);
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission perm) { }
            public void checkExit(int status) { throw new ExitTrap(status); }
        });
        try {
            main.main(args);
        } catch (ExitTrap e) {
            capture.println("[exit " + e.status + "]");
        } finally {
            System.setSecurityManager(null);
            System.setOut(out);
            System.setErr(err);
        }
        return buf.toString("UTF-8");
    }

    /** Path of a new temporary file holding the text. */
    public static String file(String text) throws Exception {
        java.io.File f = java.io.File.createTempFile("almetra", ".txt");
        f.deleteOnExit();
        java.nio.file.Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f.getPath();
    }

    /** Runs each statement on the database of the JDBC URL, with InnoDB's full-text stopwords off as in the schema. */
    public static void sql(String url, String... statements) throws Exception {
        try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement()) {
            st.execute("SET SESSION innodb_ft_enable_stopword = OFF");
            for (String s : statements) st.execute(s);
        }
    }

    /** The first column of every row of the query, joined by ",". */
    public static String column(String url, String query) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery(query)) {
            while (rs.next()) sb.append(sb.length() > 0 ? "," : "").append(rs.getString(1));
        }
        return sb.toString();
    }
}
