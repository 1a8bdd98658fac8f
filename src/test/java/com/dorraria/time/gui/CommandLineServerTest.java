/*
 * Runs the command-line tool against a live server process. Each test adds an account with the "a"
 * command, then starts the server on the same directory, and tearDown kills the process. One test
 * reads status and license text, then stops the server and expects the run lock file to disappear.
 * The other shows that an account added while the server runs is refused until a reload is sent.
 */
package com.dorraria.time.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.dorraria.time.Fixture;

/** The CLI against a running server. */
public class CommandLineServerTest {

    private File dir;
    private Process server;

    @Before
    public void setUp() throws Exception {
        dir = Fixture.serverDir();
        // The account is added before the server starts, so the server already knows it when it
        // starts.
        Fixture.cli("a", "-u", "bob", "-p", "secret", "-f", "Bob", "-l", "Smith", dir.getPath());
        server = Fixture.startServer(dir);
    }

    @After
    public void tearDown() {
        // Called even when the test already stopped the server, so no server process outlives a
        // failing test.
        server.destroyForcibly();
    }

    @Test
    public void statusLicenseAndStop() throws Exception {
        assertEquals("Server status: running", Fixture.cli("status", dir.getPath()).trim());
        String license = Fixture.cli("license", dir.getPath());
        assertTrue(license, license.startsWith("Organisation: Evaluation license\nMax users:    10\n"));
        assertTrue(license, license.endsWith("License is valid.\n"));

        assertEquals("Server stopping", Fixture.cli("stop", dir.getPath()).trim());
        // waitFor returns false on timeout, so this fails if the process is still alive after 20
        // seconds.
        assertTrue(server.waitFor(20, TimeUnit.SECONDS));
        assertFalse(new File(dir, "calendar.runlock").exists());
        assertEquals("Server status: stopped", Fixture.cli("status", dir.getPath()).trim());
    }

    @Test
    public void reloadMakesAddedAccountUsable() throws Exception {
        Fixture.cli("a", "-u", "alice", "-p", "pw", "-f", "Alice", "-l", "Jones", dir.getPath());
        String sync = Fixture.action("sync", "alice", "pw", "<synctime>0</synctime>");
        // The running server has not reread its accounts, so the new login is refused with error 1
        // until the reload below.
        assertTrue(Fixture.request(dir, sync).contains("<error>1</error>"));

        assertTrue(CommandLine.sendReload(Fixture.settings(dir)));
        String answer = Fixture.request(dir, sync);
        assertFalse(answer, answer.contains("<error>"));
        assertTrue(answer, answer.contains("<action type=\"sync\">"));
    }
}
