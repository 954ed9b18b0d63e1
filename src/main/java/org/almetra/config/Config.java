/*
 * Holds mutable static settings that other classes read: JDBC URLs for four local MySQL databases
 * (Meta uses SEARCHDB_STR), an index directory, a metadata name, a gene type and two numeric
 * limits.
 */
package org.almetra.config;

public class Config {
    public static String UNCJOURNALSDB_STR = "jdbc:mysql://localhost/uncjournals?user=almetra&password=almetra&useSSL=false&dontTrackOpenResources=true";
    public static String SEARCHDB_STR = "jdbc:mysql://localhost/search?user=almetra&password=almetra&useSSL=false";
    public static String PHRDB_STR = "jdbc:mysql://localhost/phr?user=almetra&password=almetra&useSSL=false";
    public static String REVIEWDB_STR = "jdbc:mysql://localhost/review?user=almetra&password=almetra&useSSL=false";
    public static String INDEX_DIRECTORY = "index";
    public static String METADATA_STR = "metadata";
    public static String GENE_TYPE = "human";
    /**
     * Meta.getRecordsFT requests a garbage collection each time its row counter passes this value.
     */
    public static int GC_THRESHOLD = 10000;
    public static int BUF_SIZE = 512;
}
