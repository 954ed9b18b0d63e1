package org.almetra.config;

/**
 * JDBC URL in MySQL driver form, with credentials passed as URL parameters.
 */
public class Config {
    public static String UNCJOURNALSDB_STR = "jdbc:mysql://db.example/uncjournals?user=dbuser&password=PASSWORD";
    public static int BUF_SIZE = 512;
}
