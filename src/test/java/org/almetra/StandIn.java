/*
 * Launches NetStandIn as a child JVM at most once per JVM and points the HTTP proxy system
 * properties at it, so that later HTTP requests in the tests go to that process. start must be
 * called before any such request.
 */
package org.almetra;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;

/** Starts the net stand-in (stubs/NetStandIn.java on stubs/data) once per JVM, on a free port,
 *  and points http.proxyHost/http.proxyPort at it. */
public class StandIn {
    private static Process process;

    public static synchronized void start() throws Exception {
        // The process field is set only by a launch, so repeat calls return at once.
        if (process != null) return;
        int port;
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        process = new ProcessBuilder(java, "stubs/NetStandIn.java", String.valueOf(port), "stubs/data")
                .redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Blocks until the child prints its first line; stderr is merged into that stream, so a
        // startup error shows in the exception message.
        String first = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        if (first == null || !first.startsWith("NetStandIn on port"))
            throw new IllegalStateException("stand-in did not start: " + first);
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }
}
