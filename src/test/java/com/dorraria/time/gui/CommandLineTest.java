/*
 * Drives the account commands of the command-line tool with no server running. Each test gets a
 * fresh server directory, and the cli helper appends that directory as the last argument. The
 * tests cover adding, listing, viewing, changing and removing accounts, the refusal messages,
 * status and license of an idle directory, and usage errors. Output is compared after trim, so
 * trailing line breaks do not matter.
 */
package com.dorraria.time.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import com.dorraria.time.Fixture;

public class CommandLineTest {

    private File dir;

    @Before
    public void setUp() throws Exception {
        dir = Fixture.serverDir();
    }

    private String cli(String... args) {
        // copyOf grows the array by one empty slot, which gets the directory: ("l") becomes ("l",
        // dir).
        String[] all = Arrays.copyOf(args, args.length + 1);
        all[args.length] = dir.getPath();
        return Fixture.cli(all);
    }

    private void addBob() {
        assertEquals("Account added.", cli("a", "-u", "bob", "-p", "secret", "-f", "Bob", "-l", "Smith", "-e", "bob@example.org").trim());
    }

    @Test
    public void addedAccountIsListed() {
        addBob();
        // A list line pads the user name to a 13-character column, then gives "last, first".
        assertEquals("bob          Smith, Bob", cli("l").trim());
        cli("a", "-u", "bob2", "-p", "pw", "-f", "Bob", "-l", "Smith");
        // The first account added is listed first.
        assertEquals("bob          Smith, Bob\nbob2         Smith, Bob", cli("l").trim());
    }

    @Test
    public void addRefusesMissingFieldsAndDuplicates() {
        // Each refused add below lacks one required field or has a bad value: no password, no
        // first name, a RESOURCE account without a resource name, and the unknown type ROBOT.
        assertTrue(cli("a", "-u", "bob", "-f", "Bob", "-l", "Smith").contains("Password must be specified"));
        assertTrue(cli("a", "-u", "bob", "-p", "x", "-l", "Smith").contains("First name must be specified"));
        assertTrue(cli("a", "-u", "room", "-p", "x", "-t", "RESOURCE").contains("Resource name must be specified"));
        assertTrue(cli("a", "-u", "bob", "-p", "x", "-t", "ROBOT", "-l", "S").contains("Invalid account type"));
        addBob();
        assertTrue(cli("a", "-u", "bob", "-p", "x", "-f", "B", "-l", "S").contains("Account exists."));
        // The refused duplicate left a single account in the list.
        assertEquals(1, cli("l").trim().split("\n").length);
    }

    @Test
    public void viewShowsAccount() {
        addBob();
        String view = cli("v", "-u", "bob");
        assertTrue(view, view.contains("First name:     Bob\n"));
        assertTrue(view, view.contains("Email:          bob@example.org\n"));
        assertTrue(view, view.contains("Type:           Person\n"));
        assertTrue(view, view.contains("Default rights: Read access\n"));
        // An unknown user gives a plain message rather than a view.
        assertEquals("Account not found.", cli("v", "-u", "nobody").trim());
    }

    @Test
    public void changeSetsOnlyGivenFields() {
        addBob();
        // Only the last name and default rights change; the FULL right shows as "Full access" in
        // the view.
        assertEquals("Account changed.", cli("c", "-u", "bob", "-l", "Jones", "-r", "FULL").trim());
        String view = cli("v", "-u", "bob");
        assertTrue(view, view.contains("First name:     Bob\n") && view.contains("Last name:      Jones\n"));
        assertTrue(view, view.contains("Default rights: Full access\n"));
        assertTrue(cli("c", "-u", "nobody", "-l", "X").contains("Account does not exist."));
    }

    @Test
    public void removeDeletesAccount() {
        addBob();
        assertEquals("Account removed.", cli("r", "-u", "bob").trim());
        // After removal the list is empty, and a second removal reports the account as not found.
        assertEquals("", cli("l").trim());
        assertEquals("Account not found.", cli("r", "-u", "bob").trim());
    }

    @Test
    public void statusOfStoppedServer() {
        assertEquals("Server status: stopped", cli("status").trim());
    }

    @Test
    public void licenseMissing() {
        assertEquals("No License file found.", cli("license").trim());
    }

    @Test
    public void usageWithoutDirectoryOrSettings() {
        // Without the directory argument the tool prints its usage text.
        assertTrue(Fixture.cli("l").contains("Usage:"));
        // With "extra" where the directory belongs, the appended path is one argument too many and
        // is the one named in the error.
        assertTrue(cli("l", "extra").contains("Invalid argument for the command: " + dir.getPath()));
        // Without server.properties the command fails with "Cannot load", and no calendar.acc file
        // is left behind.
        assertTrue(new File(dir, "server.properties").delete());
        assertTrue(cli("l").contains("Cannot load"));
        assertFalse(new File(dir, "calendar.acc").exists());
    }
}
