/*
 * Builds the server from the command-line arguments, serves until its select loop ends, then exits
 * the process.
 */
package com.dorraria.time.server;

/**
 * Starts the time server
 */
public class Main {
    private static CalendarServer server;

    public static void main(String[] args) {
        try {
            server = new CalendarServer(args);
            server.serve();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // Needed because the maintenance scheduler thread never ends on its own and would keep the
        // JVM running.
        System.exit(0);
    }
}
