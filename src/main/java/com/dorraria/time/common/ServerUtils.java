/*
 * Static helpers for server setup and file locking: path joining, number and time parsing, network
 * interface resolution and a lock file protocol. A lock is taken by waiting for the file to
 * vanish, appending the current millisecond time as an id, then reading the first line back to see
 * whose id it holds; the caller keeps that id and later deletes the file with removeLockFile.
 * Failures record a message per thread, which takeLastError returns once and then clears.
 */
package com.dorraria.time.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

public class ServerUtils {

    /**
     * Last error of each thread, so concurrent lock operations keep their own message.
     */
    private static final ThreadLocal lastError = new ThreadLocal();
    /**
     * Every call to acquireAccountLock synchronizes on this one object, so threads of this process
     * take the account lock one at a time.
     */
    private static String lockMonitor = "";

    public static String joinPath(String path1, String path2) {
        // An empty first part yields path2 unchanged with no leading separator; otherwise "data"
        // and "x.acc" are joined with File.separator between them.
        if (path1.endsWith(File.separator) || (path1.length() == 0)) {
            return path1 + path2;
        } else
            return path1 + File.separator + path2;
    }

    public static String withTrailingSeparator(String src) {
        // An empty string stays empty rather than becoming a lone separator.
        if (src.length() > 0) {
            if (src.endsWith(File.separator) == false) {
                src = src + File.separator;
            }
        }
        return src;
    }

    /**
     * Returns the folder that holds license.lic for a server directory: the directory with a
     * trailing separator, as the server passes it to License.load.
     */
    public static String getLicensePath(String serverDir) {
        return withTrailingSeparator(serverDir);
    }

    public static int parseIntOrDefault(String formatted, int defaultvalue) {
        return parseIntStrict(formatted, defaultvalue, false);
    }

    /**
     * Null always yields the default, even when strict; with strict set, any other unparsable text
     * ends the process with exit status -1.
     */
    public static int parseIntStrict(String formatted, int defaultvalue, boolean strict) {
        if (formatted == null) {
            return defaultvalue;
        }
        int value = defaultvalue;
        try {
            value = Integer.parseInt(formatted);
        } catch (NumberFormatException ex) {
            if (strict) {
                System.err.println("Invalid number \"" + formatted + "\" in server.properties file.");
                System.exit(-1);
            }
        }
        return value;
    }

    /**
     * Parses a time of day (hh:mm) strictly: hours 0-23, minutes 0-59 and nothing after the
     * minutes. The admin window and the server read the maintenance time with it.
     */
    public static Date parseTime(String formatted) throws ParseException {
        SimpleDateFormat df = new SimpleDateFormat("HH:mm");
        df.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        Date parsed = df.parse(formatted, pos);
        // Non-lenient parsing rejects values such as 24:00 or 12:60, and the index check rejects
        // trailing text: "12:30x" stops at index 5 of 6 and throws.
        if (parsed == null || pos.getIndex() != formatted.length())
            throw new ParseException(formatted, pos.getIndex());
        return parsed;
    }

    public static String join(Vector list, String separator) {
        int i = 0;
        StringBuffer result = new StringBuffer();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            // The separator goes before every element but the first, so a and b joined with ", "
            // give "a, b", and an empty vector gives an empty string.
            if (i++ > 0)
                result.append(separator);
            result.append(it.next().toString());
        }
        return result.toString();
    }

    public static long acquireLock(String filename) {
        if (waitForLockClear(filename) == false)
            return -1;
        // The acquire time in milliseconds doubles as the lock id that the caller later passes to
        // checkLockFile.
        long acquired = System.currentTimeMillis();
        try {
            File lock = new File(filename);
            // Appending rather than overwriting means a rival that wrote first keeps the first
            // line, so the read-back below sees its id instead of ours and returns 0.
            try (FileWriter out = new FileWriter(lock, true)) {
                out.write(acquired + "\n");
            }
            if (checkLockFile(filename, acquired) == 1)
                return acquired;
        } catch (Exception ex) {
        }
        // Reached when the read-back finds another id or is unreadable, or when writing the file
        // throws.
        lastError.set("Cannot create lock file \"" + filename + "\".");
        return -1;
    }

    public static int checkLockFile(String filename, long acquired) {
        try {
            File lock = new File(filename);
            if (lock.exists()) {
                long written;
                try (BufferedReader in = new BufferedReader(new FileReader(lock))) {
                    // Only the first line counts; an empty file makes parseLong throw, which ends
                    // in the -1 result.
                    written = Long.parseLong(in.readLine());
                }
                if (written == acquired)
                    return 1; // the lock file holds our id.
                else
                    return 0; // the lock file holds another id.
            }
        } catch (Exception ex) {
        }
        return -1; // lock file missing or unreadable
    }

    private static boolean waitForLockClear(String filename) {
        try {
            int timeout = 10; // seconds
            // Checks the file up to ten times with a one-second sleep after each miss, so a lock
            // file that stays in place makes acquisition fail after about ten seconds.
            while (timeout > 0) {
                File lock = new File(filename);
                if (lock.exists() == false)
                    return true;
                timeout--;
                Thread.sleep(1000);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see the interruption.
            Thread.currentThread().interrupt();
            lastError.set("Interrupted while waiting for lock file \"" + filename + "\" to clear.");
            return false;
        } catch (Exception e) {
        }
        lastError.set("Time out waiting for lock file \"" + filename + "\" to clear.");
        return false;
    }

    public static boolean removeLockFile(String filename) {
        try {
            File lock = new File(filename);
            if (lock.delete())
                return true;
        } catch (Exception e) {
        }
        lastError.set("Cannot remove lock file. Please remove \"" + filename + "\" manually.");
        return false;
    }

    public static String takeLastError() {
        String msg = (String) lastError.get();
        // Clearing the message means a second call returns null until a new failure is recorded.
        lastError.remove();
        return msg;
    }

    /**
     * Runs a full acquire, verify and release cycle on the accounts lock file; true only when all
     * three steps succeed and the file was deleted.
     */
    public static boolean testLock(String accountsPath) {
        String filename = accountsPath + ".acclock";
        long time = acquireLock(filename);
        if (time >= 0) {
            int acquired = checkLockFile(filename, time);
            if (acquired == 1) {
                if (removeLockFile(filename))
                    return true;
            } else if (acquired == 0) {
                lastError.set("Lock file \"" + filename + "\" contents do not match to lock id.");
            } else {
                lastError.set("Lock file \"" + filename + "\" cannot be created.");
            }
        }
        return false;
    }

    public static long acquireAccountLock(String accountsPath) {
        synchronized (lockMonitor) {
            return ServerUtils.acquireLock(accountsPath + ".acclock");
        }
    }

    public static void releaseAccountLock(String accountsPath) {
        // Deletes the same .acclock file that acquireAccountLock creates; a failure is only
        // recorded for takeLastError.
        ServerUtils.removeLockFile(accountsPath + ".acclock");
    }

    public static Vector resolveInterfaces(String value, Reporter warnings) {
        Vector result = null;
        // An empty value returns null rather than an empty vector; otherwise each comma-separated
        // host, trimmed, adds all of its resolved addresses.
        if (value.length() > 0) {
            result = new Vector();
            StringTokenizer st = new StringTokenizer(value, ",");
            while (st.hasMoreTokens()) {
                String host = st.nextToken().trim();
                try {
                    InetAddress[] ifs = InetAddress.getAllByName(host);
                    for (int i = 0; i < ifs.length; i++) {
                        result.add(ifs[i]);
                    }
                } catch (UnknownHostException e) {
                    System.out.println("unknown");
                    // An unknown host is skipped and the loop continues with the next one; the
                    // warning is sent only when a reporter was given.
                    if (warnings != null)
                        warnings.report("Interfaces property has unknown host \"" + host + "\" in server.properties file. Ignoring the host.");
                }
            }
        }
        return result;
    }
}
