/*
 * Drives the admin window the way a user would, against a temporary server directory. Each test
 * builds the directory with Fixture, adds the account bob through the command line and opens Main
 * on that directory. It then clicks through the tree, menus, panels and dialogs. Helpers find
 * components by walking container trees by type and text, and they poll Window.getWindows for
 * dialogs. Swing calls run through invokeAndWait, while clicks that may open a modal dialog are
 * queued with invokeLater so the test thread can go on and handle that dialog. Some tests start
 * the real server to check that saved data reaches it.
 */
package com.dorraria.time.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.dorraria.time.Fixture;
import com.dorraria.time.common.Account;
import com.dorraria.time.common.Accounts;

/** The admin window as a user drives it: tree, menus, panels and dialogs. */
public class AdminWindowTest {

    private File dir;
    private Main main;
    private Process server;

    @Before
    public void setUp() throws Exception {
        dir = Fixture.serverDir();
        // user.home now points at the temporary directory for the whole JVM, so code that reads it
        // during the test sees that directory.
        System.setProperty("user.home", dir.getPath());
        // Every test starts with account bob (password "secret", shown in the tree as "Smith,
        // Bob").
        Fixture.cli("a", "-u", "bob", "-p", "secret", "-f", "Bob", "-l", "Smith", dir.getPath());
    }

    @After
    public void tearDown() throws Exception {
        // Only tests that started a server set this field; the process is killed even when the
        // test stopped it already.
        if (server != null)
            server.destroyForcibly();
        if (main != null)
            edt(() -> main.dispose());
    }

    private void open() throws Exception {
        // The window is matched by a title containing this directory, so frames left over from
        // earlier tests are skipped.
        edt(() -> Main.main(new String[] {dir.getPath()}));
        for (Frame f : Frame.getFrames())
            if (f instanceof Main && f.isShowing() && f.getTitle().contains(dir.getPath()))
                main = (Main) f;
        assertNotNull(main);
    }

    private static void edt(Runnable r) throws Exception {
        // Blocks until the task has run on the event thread; a task that opened a modal dialog
        // would block here until the dialog closed.
        SwingUtilities.invokeAndWait(r);
    }

    /** Clicks on the event thread without waiting for a modal dialog the click may open. */
    private static void click(AbstractButton button) throws Exception {
        // The empty task runs after doClick returns, or, if the click opened a modal dialog, once
        // that dialog's event loop dispatches it, so the test goes on either way.
        SwingUtilities.invokeLater(button::doClick);
        edt(() -> { });
    }

    /**
     * Depth-first walk over all descendants; the root itself is not tested.
     */
    private static <T extends Component> List<T> all(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c))
                found.add(type.cast(c));
            if (c instanceof Container)
                found.addAll(all((Container) c, type));
        }
        return found;
    }

    /**
     * Returns the first button with exactly this text and fails the test if none exists.
     */
    private static <T extends AbstractButton> T button(Container root, Class<T> type, String text) {
        for (T b : all(root, type))
            if (text.equals(b.getText()))
                return b;
        throw new AssertionError("no button " + text);
    }

    private JMenuItem menu(String text) {
        for (int i = 0; i < main.getJMenuBar().getMenuCount(); i++) {
            JMenu m = main.getJMenuBar().getMenu(i);
            // getItem gives null for separators, hence the null check.
            for (int j = 0; j < m.getItemCount(); j++)
                if (m.getItem(j) != null && text.equals(m.getItem(j).getText()))
                    return m.getItem(j);
        }
        throw new AssertionError("no menu item " + text);
    }

    private void select(String label) throws Exception {
        // Searches the first JTree breadth-first by node label and selects the first match on the
        // event thread.
        JTree tree = all(main.getContentPane(), JTree.class).get(0);
        Enumeration<?> nodes = ((DefaultMutableTreeNode) tree.getModel().getRoot()).breadthFirstEnumeration();
        while (nodes.hasMoreElements()) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes.nextElement();
            if (label.equals(node.toString())) {
                edt(() -> tree.setSelectionPath(new TreePath(node.getPath())));
                return;
            }
        }
        throw new AssertionError("no tree node " + label);
    }

    private String labelStarting(String prefix) {
        // Only labels that are showing count, so text on panels not currently shown is ignored.
        for (JLabel l : all(main.getContentPane(), JLabel.class))
            if (l.isShowing() && l.getText() != null && l.getText().startsWith(prefix))
                return l.getText();
        return null;
    }

    private AccountEditPanel accountPanel() {
        return all(main.getContentPane(), AccountEditPanel.class).get(0);
    }

    /** Text fields of the account panel: user id, first, middle and last name, email. */
    private List<JTextField> fields() {
        // The fields come in the order buildLayout adds them, so index 0 is the user id, 1 the
        // first name and 3 the last name.
        return all(accountPanel(), JTextField.class);
    }

    /** Waits for a visible dialog with that title. */
    private static JDialog dialog(String title) throws Exception {
        // Polls every 100 ms for about ten seconds.
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle()))
                    return (JDialog) w;
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog " + title);
    }

    /** Closes the error message box and returns its message. */
    private static String closeError() throws Exception {
        JDialog d = dialog("Error");
        String message = String.valueOf(all(d.getContentPane(), JOptionPane.class).get(0).getMessage());
        // Disposing the message box ends its modal loop, so the queued click finishes.
        edt(d::dispose);
        return message;
    }

    private void setPassword(String password, String confirm) throws Exception {
        click(button(accountPanel(), AbstractButton.class, "Set password..."));
        JDialog d = dialog("Set password");
        List<JPasswordField> p = all(d.getContentPane(), JPasswordField.class);
        // The first password field is the entry and the second is the confirmation, in layout
        // order.
        edt(() -> { p.get(0).setText(password); p.get(1).setText(confirm); });
        click(button(d.getContentPane(), AbstractButton.class, "Ok"));
    }

    private void fill(String userid, String first, String last) throws Exception {
        List<JTextField> f = fields();
        edt(() -> { f.get(0).setText(userid); f.get(1).setText(first); f.get(3).setText(last); });
    }

    private Accounts saved() throws Exception {
        // Reads the accounts file named by filename=calendar, so only data written by Save is
        // seen.
        return Accounts.load(new File(dir, "calendar").getPath());
    }

    @Test
    public void statusPanelShowsAndStopsServer() throws Exception {
        // The server is started before the window opens, so the first status reads "running".
        server = Fixture.startServer(dir);
        open();
        select("Status");
        assertEquals("Server status: running", labelStarting("Server status:"));
        click(button(main.getContentPane(), AbstractButton.class, "Stop server"));
        assertTrue(server.waitFor(20, TimeUnit.SECONDS));
        // After a clean stop the server's run lock file must be gone.
        assertFalse(new File(dir, "calendar.runlock").exists());
        assertEquals("Server status: stopped", labelStarting("Server status:"));
    }

    @Test
    public void addedAccountIsSavedAndReloadedByServer() throws Exception {
        server = Fixture.startServer(dir);
        open();
        click(menu("New Account"));
        fill("alice", "Alice", "Jones");
        setPassword("pw", "pw");
        click(button(accountPanel(), AbstractButton.class, "Ok"));
        select("Jones, Alice");
        click(menu("Save"));
        assertEquals("Jones, Alice", saved().getAccount("alice").getName());
        // A sync as alice must succeed against the server started before the save, so the saved
        // account reaches the running server.
        String answer = Fixture.request(dir, Fixture.action("sync", "alice", "pw", "<synctime>0</synctime>"));
        assertFalse(answer, answer.contains("<error>"));
    }

    @Test
    public void accountPanelRefusesIncompleteOrDuplicateAccount() throws Exception {
        open();
        click(menu("New Account"));
        JComboBox<?> type = all(accountPanel(), JComboBox.class).get(0);
        // Index 1 switches to "Resource", which disables the first-name field.
        edt(() -> type.setSelectedIndex(1));
        assertFalse(fields().get(1).isEnabled());
        fill("bob", "", "");
        AbstractButton ok = button(accountPanel(), AbstractButton.class, "Ok");
        // The errors come in onOk's order: the missing password first, then the empty resource
        // name (the first name is not checked for a resource), and last the taken user id.
        click(ok);
        assertEquals("A new account needs a password.", closeError());
        setPassword("pw", "pw");
        click(ok);
        assertEquals("Field \"Resource name\" may not be empty.", closeError());
        edt(() -> fields().get(3).setText("Room 1"));
        click(ok);
        assertEquals("Account \"bob\" exists.", closeError());
        // The refused duplicate is not added, so only bob remains.
        assertEquals(1, main.accounts.size());
    }

    @Test
    public void editedAccountIsSaved() throws Exception {
        open();
        select("Smith, Bob");
        // An existing account's user id cannot be edited.
        assertFalse(fields().get(0).isEditable());
        edt(() -> fields().get(3).setText("Other"));
        // Cancel drops the edit, because only Ok writes the fields into the account.
        click(button(accountPanel(), AbstractButton.class, "Cancel"));
        assertEquals("Smith", main.accounts.getAccount("bob").getLastName());

        // Selecting another node and then bob again loads the panel afresh from the record.
        select("Accounts");
        select("Smith, Bob");
        edt(() -> fields().get(3).setText("Brown"));
        click(button(accountPanel(), AbstractButton.class, "Ok"));
        click(menu("Save"));
        Account bob = saved().getAccount("bob");
        assertEquals("Brown, Bob", bob.getName());
        // After the name change, getId still finds bob with the user id and the hex value he was
        // created with.
        assertTrue(saved().getId("bob", "5ebe2294ecd0e0f08eab7690d2a6ee69") > 0);
    }

    @Test
    public void editMenuDeletesSelectedAccount() throws Exception {
        Fixture.cli("a", "-u", "alice", "-p", "pw", "-f", "Alice", "-l", "Jones", dir.getPath());
        open();
        // Ok reloads the account list, which leaves no account selected
        select("Jones, Alice");
        click(button(accountPanel(), AbstractButton.class, "Ok"));
        // With no account selected, Delete Account is disabled.
        assertFalse(menu("Delete Account").isEnabled());
        select("Smith, Bob");
        click(menu("Delete Account"));
        // Deleting clears the selection, so the menu item is disabled again.
        assertFalse(menu("Delete Account").isEnabled());
        click(menu("Save"));
        assertEquals(null, saved().getAccount("bob"));
        assertNotNull(saved().getAccount("alice"));
    }

    @Test
    public void openDialogEntersFoldersAndSavesChangesToCurrentFile() throws Exception {
        File sub = new File(dir, "sub");
        assertTrue(sub.mkdir());
        File other = new File(sub, "other.properties");
        try (FileWriter w = new FileWriter(other)) {
            w.write("filename=calendar\nport=1\n");
        }
        open();
        click(menu("Open"));
        JFileChooser chooser = all(dialog("Open").getContentPane(), JFileChooser.class).get(0);
        // The chooser must accept a folder so that the user can open it.
        assertTrue(chooser.accept(sub));
        edt(chooser::cancelSelection);

        // changes saved at the prompt go to the current file, then the chosen one is loaded
        select("Smith, Bob");
        edt(() -> fields().get(3).setText("Green"));
        click(button(accountPanel(), AbstractButton.class, "Ok"));
        click(menu("Open"));
        JFileChooser next = all(dialog("Open").getContentPane(), JFileChooser.class).get(0);
        edt(() -> { next.setSelectedFile(other); next.approveSelection(); });
        // Answering Yes saves the pending edit to the current file before the chosen file is
        // loaded.
        click(button(dialog("Server properties have changed").getContentPane(), AbstractButton.class, "Yes"));
        assertEquals("Green, Bob", saved().getAccount("bob").getName());
        // Loading the chosen file must not rewrite it.
        assertEquals("filename=calendar\nport=1\n", new String(Files.readAllBytes(other.toPath())));
        assertEquals("1", main.serverSettings.getProperty("port"));
        assertTrue(main.getTitle().endsWith(other.getPath()));
    }

    @Test
    public void passwordDialogRefusesDifferentEntries() throws Exception {
        open();
        click(menu("New Account"));
        setPassword("one", "two");
        assertEquals("The passwords do not match.", closeError());
        JDialog d = dialog("Set password");
        click(button(d.getContentPane(), AbstractButton.class, "Cancel"));
        // Cancel closes the dialog without a password, so the next Ok still reports that one is
        // missing.
        assertFalse(d.isShowing());
        fill("carol", "Carol", "King");
        click(button(accountPanel(), AbstractButton.class, "Ok"));
        assertEquals("A new account needs a password.", closeError());
    }

    @Test
    public void settingsRefuseInvalidMaintenanceTime() throws Exception {
        try (FileWriter w = new FileWriter(new File(dir, "server.properties"), true)) {
            // Appended settings put "03:00" in the maintenance field, which the test then finds by
            // its text.
            w.write("indexstart=7\nindexend=370\nremovetime=180\nmaintenancetime=03:00\n");
        }
        open();
        select("Settings");
        ServerSettingsPanel panel = all(main.getContentPane(), ServerSettingsPanel.class).get(0);
        JTextField time = all(panel, JTextField.class).stream().filter(f -> "03:00".equals(f.getText())).findFirst().get();
        // One value has an hour out of range and the other has a stray character after the
        // minutes; both must be refused with the same message.
        for (String invalid : new String[] {"25:00", "10:30x"}) {
            edt(() -> time.setText(invalid));
            click(button(panel, AbstractButton.class, "Ok"));
            assertEquals("Field \"Weekly maintenance time\" must contain a valid time (hh:mm).", closeError());
        }
        // Refused values must never reach serverSettings.
        assertEquals("03:00", main.serverSettings.getProperty("maintenancetime"));
    }

    @Test
    public void licensePanelShowsServerDirectoryLicense() throws Exception {
        server = Fixture.startServer(dir);
        open();
        select("License");
        // The license panel must report a valid license for the server directory and show an
        // evaluation line.
        assertEquals("License is valid.", labelStarting("License is"));
        assertNotNull(labelStarting("Evaluation license"));
    }
}
