/*
 * Starts a real server process per test with optional settings lines, adds one account through the
 * command-line tool, and talks to the server in the XML request format built by Fixture's action,
 * entry and request helpers. The tests cover entries kept across a restart, concurrent syncs from
 * four threads, a restart with "-c" that rewrites the data file, the user list, refused logins and
 * client versions, and parsing of the maintenance window settings. The stored helper fetches one
 * entry by global id, so text read before a restart can be compared exactly with text read after
 * it. New entries get global ids 1, 2, 3 in the order they are synced, and several assertions rely
 * on that.
 */
package com.dorraria.time.server;

import static com.dorraria.time.Fixture.action;
import static com.dorraria.time.Fixture.entry;
import static com.dorraria.time.Fixture.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import com.dorraria.time.Fixture;

public class CalendarServerTest {

    private File dir;
    private Process server;

    @After
    public void tearDown() {
        // The maintenance test builds its server in-process and starts no process, so server can
        // be null here.
        if (server != null)
            server.destroyForcibly();
    }

    private void start(String... settings) throws Exception {
        // Each settings string is a "key=value" line for the new server directory.
        dir = Fixture.serverDir(settings);
        Fixture.cli("a", "-u", "bob", "-p", "secret", "-f", "Bob", "-l", "Smith", dir.getPath());
        server = Fixture.startServer(dir);
    }

    private void restart(String... flags) throws Exception {
        Fixture.stopServer(dir, server);
        server = Fixture.startServer(dir, flags);
    }

    private String sync(String entries) throws Exception {
        // A sync time of 0 makes the answer carry every stored entry, which the restart and
        // concurrency checks read back.
        return request(dir, action("sync", "bob", "secret", "<synctime>0</synctime>") + entries);
    }

    /** The stored entry with that global id, as getentries returns it, from <entry> to </entry>. */
    private String stored(long globalId) throws Exception {
        String answer = request(dir, action("getentries", "bob", "secret", "") + "<globalid>" + globalId + "</globalid>");
        int start = answer.indexOf("<entry>");
        // Returns null when no entry came back; the 8 added is the length of "</entry>", so only
        // the first entry is cut out.
        return start < 0 ? null : answer.substring(start, answer.indexOf("</entry>") + 8);
    }

    @Test
    public void entriesSurviveRestart() throws Exception {
        start();
        // A title with an accented letter and a line break is stored and gets global id 1.
        assertTrue(sync(entry(7, 0, "2027-01-05", 1, "Caf\u00e9\nplan")).contains("<globalid>1</globalid>"));
        String before = stored(1);

        restart();
        String all = sync("");
        assertTrue(all, all.contains("<globalid>1</globalid>") && all.contains("<title>Caf\u00e9\nplan</title>"));
        assertEquals(before, stored(1));
        // Numbering goes on from the stored entries after the restart, so the next new entry gets
        // id 2.
        assertTrue(sync(entry(8, 0, "2027-01-06", 1, "Next")).contains("<globalid>2</globalid>"));

        // a <dirty> flag before <end> is dropped, and the <end> after it still read
        assertTrue(sync(entry(9, 0, "2027-01-07", 1, "Dirty").replace("<end>", "<dirty>1</dirty><end>"))
                .contains("<globalid>3</globalid>"));
        String dirty = stored(3);
        assertTrue(dirty, dirty.endsWith("<start>2027-01-07 10:00</start><end>2027-01-07 11:00</end><type>1</type>"
                + "<title>Dirty</title></entry>") && !dirty.contains("<dirty>"));
    }

    @Test
    public void concurrentSyncsStoreEveryEntryWhole() throws Exception {
        start();
        List<Thread> clients = new ArrayList<>();
        List<String> answers = Collections.synchronizedList(new ArrayList<>());
        for (int t = 0; t < 4; t++) {
            // The loop counter is copied into an effectively final local so the lambda can use it.
            int client = t;
            clients.add(new Thread(() -> {
                try {
                    // Local ids client * 100 + i stay distinct across all 40 entries, from 0 up to
                    // 309.
                    for (int i = 0; i < 10; i++)
                        answers.add(sync(entry(client * 100 + i, 0, "2027-01-05", 1, "E" + client + i)));
                } catch (Exception e) {
                    // A failure is kept as an "<error>" answer, so the check after the joins
                    // reports it.
                    answers.add("<error>" + e);
                }
            }));
        }
        clients.forEach(Thread::start);
        for (Thread c : clients)
            c.join();
        assertFalse(answers.toString(), answers.toString().contains("<error>"));
        // ISO-8859-1 maps each byte to one character; split with -1 keeps the last piece, so
        // pieces minus one counts the 40 entries (4 threads times 10).
        String data = new String(Files.readAllBytes(new File(dir, "calendar.xml").toPath()), StandardCharsets.ISO_8859_1);
        assertEquals(40, data.split("</entry>\n", -1).length - 1);
        // The file still ends with its closing tag, so concurrent writes did not cut it short.
        assertTrue(data.endsWith("</entry>\n</calendar>\n"));
        assertEquals(40, sync("").split("</entry>", -1).length - 1);
    }

    @Test
    public void maintenanceKeepsLiveEntriesWhole() throws Exception {
        // With the removetime setting at 0, the entry deleted below is gone from the file after
        // the "-c" restart.
        start("removetime=0");
        // The second entry argument is the global id to update, 0 for a new entry, so these four
        // get ids 1 to 4.
        sync(entry(1, 0, "2027-01-05", 1, "Multi\nline \u00e9") + entry(2, 0, "2027-01-06", 1, "A long title to shorten")
                + entry(3, 0, "2027-01-07", 1, "Short") + entry(4, 0, "2027-01-08", 1, "To delete"));
        // 2 is shortened in place, 3 is moved to the end, 4 is deleted
        sync(entry(2, 2, "2027-01-06", 1, "Shorter") + entry(3, 3, "2027-01-07", 1, "Now a much longer title that moves")
                + entry(4, 4, "2027-01-08", -1, "To delete"));
        // Snapshots taken before the restart, compared after it.
        String[] before = {stored(1), stored(2), stored(3)};

        restart("-c");
        String data = new String(Files.readAllBytes(new File(dir, "calendar.xml").toPath()), StandardCharsets.ISO_8859_1);
        // No run of two spaces is left by the shortened or moved entries, and deleted id 4 is
        // gone.
        assertFalse(data, data.contains("  ") || data.contains("<globalid>4</globalid>"));
        assertTrue(data.endsWith("</entry>\n</calendar>\n"));
        assertEquals(before[0], stored(1));
        assertEquals(before[1], stored(2));
        assertEquals(before[2], stored(3));
        // null from stored means the server answered with no entry for id 4.
        assertEquals(null, stored(4));

        // a kept entry updated in place and one moved by a longer update still read back whole
        sync(entry(1, 1, "2027-01-05", 1, "In place") + entry(2, 2, "2027-01-06", 1, "Longer than it was before"));
        assertTrue(stored(1).contains("<title>In place</title></entry>"));
        assertTrue(stored(2).contains("<title>Longer than it was before</title></entry>"));
        // The id of deleted entry 4 is not reused; the next new entry gets 5.
        assertTrue(sync(entry(5, 0, "2027-01-09", 1, "New")).contains("<globalid>5</globalid>"));
    }

    @Test
    public void userlistAnswersAccountWithoutEmail() throws Exception {
        start();
        // This account has an email and the first one has none, so the list shows both forms.
        Fixture.cli("a", "-u", "alice", "-p", "pw", "-f", "Alice", "-l", "Jones", "-e", "alice@example.org", dir.getPath());
        restart();
        String list = request(dir, action("userlist", "bob", "secret", ""));
        assertFalse(list, list.contains("<error>"));
        // An account with an email lists it right after its name; the one without goes straight
        // from name to type.
        assertTrue(list, list.contains("<name>Jones, Alice</name>\n <email>alice@example.org</email>"));
        assertTrue(list, list.contains("<name>Smith, Bob</name>\n <type>1</type>"));
    }

    @Test
    public void refusesWrongPasswordAndOldClients() throws Exception {
        start();
        assertTrue(request(dir, action("userlist", "bob", "wrong", "")).contains("<error>1</error>"));
        // Replacing 1.1 with 0.9 in the request makes the server answer with error 5 instead of
        // the list.
        String old = action("userlist", "bob", "secret", "").replace("1.1", "0.9");
        assertTrue(request(dir, old).contains("<error>5</error>"));
    }

    @Test
    public void maintenanceScheduledFromWindowSettings() throws Exception {
        dir = Fixture.serverDir("maintenanceday=5", "maintenancetime=04:30");
        Fixture.cli("a", "-u", "bob", "-p", "secret", "-f", "Bob", "-l", "Smith", dir.getPath());
        // The server object is built from the "-s" directory but never started, so only its
        // schedule is read.
        CalendarServer inProcess = new CalendarServer(new String[] {"-s", dir.getPath()});
        Calendar next = new MaintenanceScheduler(inProcess).nextMaintenanceTime();
        // maintenanceday=5 gives Thursday, matching the value 5 of Calendar.THURSDAY.
        assertEquals(Calendar.THURSDAY, next.get(Calendar.DAY_OF_WEEK));
        assertEquals(4, next.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, next.get(Calendar.MINUTE));

        // an hour past 23 is refused, and so is text after the minutes
        for (String time : new String[] {"25:00", "04:30pm"}) {
            File bad = Fixture.serverDir("maintenancetime=" + time);
            // fail also throws AssertionError, so it lands in this catch and fails the message
            // check below, since its message lacks the expected text.
            try {
                // A server that did start is killed at once, before fail reports the bad time as
                // accepted.
                Fixture.startServer(bad).destroyForcibly();
                fail(time + " accepted");
            } catch (AssertionError died) {
                assertTrue(died.getMessage(), died.getMessage().contains("Invalid time in maintenancetime"));
            }
        }
    }
}
