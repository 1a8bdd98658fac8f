/*
 * Runs a Swing admin window that edits a server's properties file and its account list. The server
 * directory comes from the first argument, and the last opened settings path is kept in a per-user
 * properties file and reopened at start. loadServer reads the settings and loads the accounts file
 * named by their "filename" property, and refreshTree then rebuilds the navigation tree from
 * serverSettings and accounts. Selecting a tree node puts the matching panel in the detail pane.
 * Changes such as deleting an account set the modified flag until saveServerSettings writes the
 * settings, stores the accounts under a lock and asks the server to reload. Unsaved changes are
 * confirmed before loading, starting new settings, opening another file or exiting.
 */
package com.dorraria.time.gui;

import com.dorraria.time.common.Account;
import com.dorraria.time.common.Accounts;
import com.dorraria.time.common.License;
import com.dorraria.time.common.ServerUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class Main extends JFrame {

	/**
	 * Settings read from serverFilePath; null means no server is loaded, which hides the Status,
	 * License and Accounts nodes and disables account creation.
	 */
	protected Properties serverSettings;
	/**
	 * Accounts loaded from serverDir joined with serverFileName; they stay in memory and are
	 * written back only by saveServerSettings.
	 */
	protected Accounts accounts;
	private JLabel placeholderLabel;
	private DefaultMutableTreeNode rootNode;
	private DefaultTreeModel treeModel;
	/**
	 * Node the tree popup was last opened on, or the tree selection when Delete Account is used
	 * from the Edit menu; deleteAccount casts its user object to Account.
	 */
	private DefaultMutableTreeNode selectedNode;

	/**
	 * Path of the settings file being edited; null when there is none, in which case saving goes
	 * through the Save As chooser.
	 */
	private String serverFilePath;
	/**
	 * Server directory from the first argument; loadServer gives it a trailing separator when it
	 * is not empty.
	 */
	protected String serverDir;
	/**
	 * Value of the settings' "filename" property, resolved against serverDir to find the accounts
	 * file.
	 */
	protected String serverFileName;
	private ServerStatusPanel statusPanel;
	private ServerSettingsPanel settingsPanel;
	private LicensePanel licensePanel;
	private AccountEditPanel accountPanel;
	/**
	 * Per-user settings whose "filename" entry records the last opened settings path; they are
	 * written back on exit.
	 */
	protected Properties adminSettings;
	private DefaultMutableTreeNode accountsNode;
	/**
	 * True while there are unsaved changes; setModified keeps the Save menu item and toolbar
	 * button enabled to match.
	 */
	private boolean modified;

	private Main(String[] args) {
		// Without a server directory argument the program prints usage and exits with status -1.
		if (args.length < 1) {
			printUsage();
			System.exit(-1);
		}
		serverDir = args[0];

		setIconImage(new javax.swing.ImageIcon(getClass().getResource("/com/dorraria/time/gui/icon.png")).getImage());
		rootNode = new DefaultMutableTreeNode("Server");
		treeModel = new DefaultTreeModel(rootNode);
		statusPanel = new ServerStatusPanel(this);
		settingsPanel = new ServerSettingsPanel(this);
		licensePanel = new LicensePanel(this);
		accountPanel = new AccountEditPanel(this);
		placeholderLabel = new JLabel("");
		modified = false;
		buildUi();

		// this code must be after buildUi(), because it needs the menu items
		loadAdminSettings();
		// modified is still false here, so confirmDiscardChanges shows no dialog and the settings
		// file found by loadAdminSettings, if any, is read.
		loadServer(false);
		// Expands the root so its section nodes are visible at start.
		tree.expandRow(0);

		setJMenuBar(menuBar);
		// No account is selected yet, so Delete Account starts disabled; showSelectedDetail
		// enables it for account leaves.
		deleteAccountMenuItem.setEnabled(false);
		getContentPane().add(toolBar, BorderLayout.NORTH);

		// Every selection change, by mouse or keyboard, shows the detail panel for the new node.
		tree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent treeSelectionEvent) {
				showSelectedDetail();
			}
		});

	}

	private static void printUsage() {
		System.out.println("Dorraria Time Server Admin client 1.1");
		System.out.println("Usage: admin path");
	}


	/**
	 * Any failure is only reported on standard error, and both callers exit right afterwards
	 * anyway.
	 */
	private void saveAdminSettings() {
		try {
			try (FileOutputStream out = new FileOutputStream(adminSettingsPath())) {
				adminSettings.store(out, "Dorraria Time Administrator properties");
			}
		} catch (Exception e) {
			System.err.println("Cannot store properties to \"" + adminSettingsPath() + "\".");
		}
	}



	/**
	 * A missing or unreadable admin file is ignored, and the path then falls back to
	 * server.properties in the server directory.
	 */
	private void loadAdminSettings() {
		adminSettings = new Properties();
		try {
			try (FileInputStream in = new FileInputStream(adminSettingsPath())) {
				adminSettings.load(in);
			}
			serverFilePath = adminSettings.getProperty("filename", null);
		} catch (Exception e) {
			// NOP
		}

		// default to server.properties in server directory
		if (serverFilePath == null) {
			serverFilePath = ServerUtils.joinPath(serverDir, "server.properties");
		}

		// A path that no longer exists, from the admin file or the default, becomes null here,
		// which loadServer treats as nothing to read, so the window starts with no server loaded.
		if (!new File(serverFilePath).exists()) {
			serverFilePath = null;
		}
	}

	/**
	 * Both load and save use this fixed name in the user's home directory, so they always work on
	 * the same file.
	 */
	private String adminSettingsPath() {
		return ServerUtils.joinPath(System.getProperty("user.home"), ".favorintime-admin.properties");
	}



	/**
	 * With force, the unsaved-changes prompt and the file read are both skipped, so the in-memory
	 * serverSettings are kept and only the accounts, title and tree are reloaded. Without force,
	 * cancelling the prompt leaves everything as it was. Failures unload the server and show an
	 * error dialog.
	 */
	public void loadServer(boolean force) {
		boolean useNewSettings = false;

		if (force) {
			useNewSettings = true;
		} else {
			useNewSettings = confirmDiscardChanges();
		}

		if (useNewSettings) {
			// With no path, or with force, serverSettings keeps its current value, which may be
			// null.
			if (serverFilePath != null && !force) {
				serverSettings = new Properties();
				try {
					try (FileInputStream in = new FileInputStream(serverFilePath)) {
						serverSettings.load(in);
					}
				} catch (Exception e) {
					// Clearing serverSettings here sends the code below into the unloaded branch,
					// so the tree is still rebuilt.
					unloadServer();
					e.printStackTrace();
					JOptionPane.showMessageDialog(this, "Cannot open server settings.",
							"Error", JOptionPane.ERROR_MESSAGE);
				}
			}

			if (serverSettings != null) {
				try {
					if (serverDir.length() > 0) {
						serverDir = ServerUtils.withTrailingSeparator(serverDir);
					}
					serverFileName = serverSettings.getProperty("filename", null);
					// Without "filename" there is no accounts file to load, so the settings are
					// rejected as invalid.
					if (serverFileName == null) {
						unloadServer();
						JOptionPane.showMessageDialog(this,
								"Invalid server.properties file, \"filename\" property is missing.",
								"Error", JOptionPane.ERROR_MESSAGE);
						return;
					}
					accounts = Accounts.load(ServerUtils.joinPath(serverDir, serverFileName));
					// Account creation becomes possible only after the accounts have loaded.
					newAccountMenuItem.setEnabled(true);
					newAccountButton.setEnabled(true);
					updateTitle();
					// A fresh load has no unsaved changes; this also disables the Save controls.
					setModified(false);
				} catch (Exception e) {
					unloadServer();
					e.printStackTrace();
					JOptionPane.showMessageDialog(this, "Cannot open server settings.",
							"Error", JOptionPane.ERROR_MESSAGE);
				}
			} else {
				unloadServer();
			}
			refreshTree();
		}
	}

	/**
	 * Only clears serverSettings and disables account creation; accounts is not cleared, and
	 * callers such as loadServer and newSettings rebuild the tree afterwards.
	 */
	private void unloadServer() {
		serverSettings = null;
		newAccountMenuItem.setEnabled(false);
		newAccountButton.setEnabled(false);
		updateTitle();

	}

	private void updateTitle() {
		if (serverFilePath == null) {
			setTitle("Dorraria Time Administrator");
		} else {
			setTitle("Dorraria Time Administrator - " + serverFilePath);
		}
	}

	/**
	 * Without a path it hands over to saveAs, which calls back here through saveSettings once a
	 * file is chosen; cancelling the chooser saves nothing and leaves modified set. Otherwise the
	 * settings are written first, then the accounts, and modified is cleared only after both
	 * succeed. If the account lock cannot be taken, the settings file has already been written but
	 * modified stays true. Any exception shows an error naming the settings path.
	 */
	private void saveServerSettings() {
		try {
			if (serverFilePath == null) {
				saveAs(null);
				return;
			}
			try (FileOutputStream out = new FileOutputStream(serverFilePath)) {
				serverSettings.store(out, "Server properties");
			}
			// The accounts go back to the file loadServer read them from, under the account lock,
			// and a running server is asked to reread them.
			if (accounts != null) {
				String accountsFile = ServerUtils.joinPath(serverDir, serverFileName);
				// A result of zero or less means no lock was obtained; nothing is stored and the
				// server is not asked to reload.
				if (ServerUtils.acquireAccountLock(accountsFile) <= 0L) {
					JOptionPane.showMessageDialog(this, ServerUtils.takeLastError(),
							"Error", JOptionPane.ERROR_MESSAGE);
					return;
				}
				try {
					accounts.store(accountsFile);
				} finally {
					ServerUtils.releaseAccountLock(accountsFile);
				}
				CommandLine.sendReload(serverSettings);
			}
			setModified(false);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, "Cannot save properties file " + serverFilePath,
					"Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	// returns false if the user cancelled
	private boolean confirmDiscardChanges() {
		// No dialog appears when nothing has changed. Yes saves and continues even if the save
		// fails or Save As is cancelled, and No continues without saving. Closing the dialog
		// returns CLOSED_OPTION, which matches neither case, so it continues too.
		if (modified) {
			int result = JOptionPane.showConfirmDialog(this,
					"Save changes?",
					"Server properties have changed",
					JOptionPane.YES_NO_CANCEL_OPTION);
			switch (result) {
			case JOptionPane.YES_OPTION:
				saveServerSettings();
				break;
			case JOptionPane.CANCEL_OPTION:
				return false;
			}
		}
		return true;
	}

	private boolean checkAccountsExist() {
		// Asks only when accounts are loaded and the list is empty. YES_OPTION has the same value
		// as OK_OPTION, so OK returns true; Cancel returns false, and closing the dialog falls
		// through to true.
		if (accounts != null && accounts.size() == 0) {
			int result = JOptionPane.showConfirmDialog(this,
					"You must create atleast one user account before starting the server.",
					"No accounts created",
					JOptionPane.OK_CANCEL_OPTION);
			switch (result) {
			case JOptionPane.YES_OPTION:
				return true;
			case JOptionPane.CANCEL_OPTION:
				return false;
			}
		}
		return true;
	}

	protected void setModified(boolean modified) {
		this.modified = modified;
		saveMenuItem.setEnabled(modified);
		saveButton.setEnabled(modified);
	}


	/**
	 * Rebuilds the section nodes from scratch: Settings always, and Status, License and Accounts
	 * with its account leaves only while serverSettings is loaded. Example: with no server the
	 * root has just the Settings child. These labels are the strings showSelectedDetail and
	 * showTreePopup match on, so renaming one here needs the same change there.
	 */
	private void refreshTree() {

		rootNode.removeAllChildren();

		// status
		if (serverSettings != null) {
			DefaultMutableTreeNode status = new DefaultMutableTreeNode("Status");
			rootNode.add(status);
		}

		// settings
		DefaultMutableTreeNode settings = new DefaultMutableTreeNode("Settings");
		rootNode.add(settings);

		// license
		if (serverSettings != null) {
			DefaultMutableTreeNode license = new DefaultMutableTreeNode("License");
			rootNode.add(license);

			// accounts
			accountsNode = new DefaultMutableTreeNode("Accounts");
			rootNode.add(accountsNode);
			refreshAccountList();
		}

		// Notifies the tree that the whole structure below the root changed, so the new nodes
		// appear.
		treeModel.reload(rootNode);
	}

	protected void showEmptyDetail() {
		detailPane.setViewportView(placeholderLabel);
	}


	/**
	 * Needs a loaded server, because accountsNode and accounts are used without null checks. Each
	 * leaf holds the Account object itself, so its label is the account's toString and
	 * showSelectedDetail can recognise it by type. Leaf order follows the iteration of
	 * getUserList().values().
	 */
	protected void refreshAccountList() {
		accountsNode.removeAllChildren();
		Iterator it = accounts.getUserList().values().iterator();
		while (it.hasNext()) {
			DefaultMutableTreeNode accountNode = new DefaultMutableTreeNode(it.next());
			accountsNode.add(accountNode);
		}
		treeModel.reload(accountsNode);
		// The reload clears the selection without a selection event, so no account is left
		// selected for Delete Account.
		deleteAccountMenuItem.setEnabled(false);
	}


	/**
	 * Only leaves get a panel: a String label picks the status, settings or license panel and
	 * refreshes it, and an Account leaf opens the edit panel, which is the only case that enables
	 * Delete Account. Non-leaf nodes show the blank label. An Accounts node with no accounts is a
	 * leaf whose label matches nothing, so the detail pane keeps its current view while Delete
	 * Account is disabled.
	 */
	private void showSelectedDetail() {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)tree.getLastSelectedPathComponent();
		// Null when nothing is selected, for example after the selection has been cleared.
		if (node == null) {
			return;
		}

		Object nodeInfo = node.getUserObject();
		if (node.isLeaf()) {
			if (nodeInfo instanceof String) {
				String what = (String)nodeInfo;
				if (what.equals("Status")) {
					detailPane.setViewportView(statusPanel);
					statusPanel.refresh();
				}
				if (what.equals("Settings")) {
					detailPane.setViewportView(settingsPanel);
					settingsPanel.loadSettings(serverSettings);
				}
				if (what.equals("License")) {
					detailPane.setViewportView(licensePanel);
					licensePanel.refresh();
				}
			}
			if (nodeInfo instanceof Account) {
				detailPane.setViewportView(accountPanel);
				accountPanel.setAccount((Account)nodeInfo);
				deleteAccountMenuItem.setEnabled(true);
			} else {
				deleteAccountMenuItem.setEnabled(false);
			}
		} else {
			showEmptyDetail();
			deleteAccountMenuItem.setEnabled(false);
		}
	}


	/**
	 * Opens the add menu on the Accounts node and the delete menu on any child of it, matching by
	 * label; for example, a right-click on an account leaf finds the parent label "Accounts". The
	 * node is stored in selectedNode rather than selected in the tree, and deleteAccountPopupItem
	 * acts on that stored node.
	 */
	private void showTreePopup(MouseEvent evt) {
		TreePath path = tree.getPathForLocation(evt.getX(), evt.getY());
		// A click on empty tree space hits no path and shows no menu.
		if (path == null) {
			return;
		}
		if (path.getLastPathComponent() == null) {
			return;
		}
		DefaultMutableTreeNode selNode = (DefaultMutableTreeNode)path.getLastPathComponent();
		selectedNode = selNode;
		TreeNode parent = selNode.getParent();
		if (selNode.toString().equals("Accounts")) {
			accountsPopupMenu.show((JComponent)evt.getSource(), evt.getX(), evt.getY());
		}
		if (
				(parent != null) &&
				(parent.toString().equals("Accounts"))) {
			accountPopupMenu.show((JComponent)evt.getSource(), evt.getX(), evt.getY());
		}
	}


	// =============================================================================
	//                                                     UI components
	// =============================================================================


	private JToolBar toolBar;
	private JSplitPane splitPane;
	private JTree tree;
	private JMenuBar menuBar;
	private JMenu fileMenu;
	private JMenuItem deleteAccountPopupItem;
	private JMenuItem deleteAccountMenuItem;
	private JMenuItem newAccountMenuItem;
	private JMenuItem openMenuItem;
	private JMenuItem aboutMenuItem;
	private JButton newAccountButton;
	private JMenu helpMenu;
	private JMenuItem addAccountMenuItem;
	private JSeparator toolbarSeparator;
	private JButton saveButton;
	private JSeparator menuSeparator;
	private JScrollPane treePane;
	private JButton openButton;
	private JScrollPane detailPane;
	private JPopupMenu accountsPopupMenu;
	private JMenuItem saveMenuItem;
	private JButton newButton;
	private JPopupMenu accountPopupMenu;
	private JMenu editMenu;
	private JMenuItem newMenuItem;
	private JMenuItem saveAsMenuItem;
	private JMenuItem exitMenuItem;

	// =============================================================================
	//                                                        Event handling code
	// =============================================================================

	private void onWindowClosing(WindowEvent evt) {

		// The frame uses DO_NOTHING_ON_CLOSE, so the window stays open unless this handler exits.
		// Cancelling either the empty-accounts warning or the save prompt keeps it open; otherwise
		// the admin settings are stored and the JVM exits with status 0.
		if (! checkAccountsExist()) {
			return;
		}
		if (confirmDiscardChanges()) {
			saveAdminSettings();
			System.exit(0);
		}
	}

	private void onTreeMousePressed(MouseEvent evt) {
		// Popup triggers arrive on press on some platforms and on release on others, so both
		// handlers check. A plain press also redraws the detail panel, which matters when the
		// clicked node is already selected and no selection event fires.
		if (evt.isPopupTrigger()) {
			showTreePopup(evt);
		} else {
			showSelectedDetail();
		}
	}

	private void onTreeMouseReleased(MouseEvent evt) {
		if (evt.isPopupTrigger()) {
			showTreePopup(evt);
		}
	}

	private void deleteAccountFromMenu(ActionEvent evt) {
		// Only showSelectedDetail enables the Edit menu item, and only for a selected Account
		// leaf; deleteAccount then casts this node's user object to Account.
		selectedNode = (DefaultMutableTreeNode)tree.getLastSelectedPathComponent();
		deleteAccount(evt);
	}

	/**
	 * Acts on selectedNode: the node last opened by a popup trigger or, from the Edit menu, the
	 * account selected in the tree.
	 */
	private void deleteAccount(ActionEvent evt) {
		Account account = (Account)selectedNode.getUserObject();
		// The removal is only in memory; the accounts file changes when the user saves.
		accounts.removeAccount(account);
		refreshAccountList();
		setModified(true);
		// Replaces the deleted account's panel, which would otherwise stay in the detail pane.
		showEmptyDetail();
	}

	private void addAccountFromMenu(ActionEvent evt) {
		addAccount(evt);
	}

	/**
	 * serverSettings and accounts are read without null checks; the menu item and toolbar button
	 * are enabled only while a server is loaded, and the popup lives on the Accounts node, which
	 * exists only then.
	 */
	private void addAccount(ActionEvent evt) {
		// Without a "path" setting the license is read from the server directory, where the
		// server writes it.
		String path = (String)serverSettings.get("path");
		if (path == null) {
			path = serverDir;
		}

		License license = License.load(this, ServerUtils.withTrailingSeparator(path), false, false);
		// A valid license blocks a new account once the count would pass its limit: with a limit
		// of 5 and 5 accounts, 6 > 5 stops here, while 4 accounts gives 5 and continues. An
		// invalid license does not block here.
		if (license.isValid() && license.getUserLimit() < accounts.size()+1) {
			JOptionPane.showMessageDialog(this,
					"Your license limits the number of users to " + license.getUserLimit() + ".",
					"Maximum number of users exceeded.", JOptionPane.ERROR_MESSAGE);
			return;
		}

		// The blank Account goes only to the edit panel; it is not added to accounts here.
		detailPane.setViewportView(accountPanel);
		accountPanel.setAccount(new Account());
	}

	private void showAbout(ActionEvent evt) {
		JOptionPane.showMessageDialog(this,
				"Dorraria Time Administration\n\n" +
				"Copyright (c) 2002-2003 Example Software\n\n" +
				"Version: 1.1",
				"About", JOptionPane.INFORMATION_MESSAGE,
				new javax.swing.ImageIcon(getClass().getResource("/com/dorraria/time/gui/about_icon.png")));
	}

	/**
	 * The chooser starts on the current path, or on server.properties, joined to serverDir. A
	 * chosen name without the case-sensitive .properties suffix gets it appended, so "prod"
	 * becomes "prod.properties", and the save then runs through saveSettings. Cancelling leaves
	 * the path and the modified flag unchanged.
	 */
	private void saveAs(ActionEvent evt) {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileFilter(new PropertiesFileFilter());

		String fn = serverFilePath;
		if (fn == null) {
			fn = "server.properties";
		}

		chooser.setSelectedFile(new File(ServerUtils.joinPath(serverDir, fn)));
		if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
			serverFilePath = chooser.getSelectedFile().getAbsolutePath();
			if (!serverFilePath.endsWith(".properties")) {
				serverFilePath = serverFilePath + ".properties";
			}
			saveSettings(evt);
		}
	}

	private void saveSettings(ActionEvent evt) {
		saveServerSettings();
	}


	/**
	 * Returns to the no-server state once the save prompt allows it: the settings are unloaded,
	 * the path is cleared so the next save asks for a file, and the tree shrinks to the Settings
	 * node.
	 */
	private void newSettings(ActionEvent evt) {
		if (!confirmDiscardChanges()) {
			return;
		}
		unloadServer();
		serverFilePath = null;
		updateTitle();
		modified = false;
		refreshTree();
		showEmptyDetail();

	}

	private void openSettings(ActionEvent evt) {
		JFileChooser chooser;

		// The chooser opens at the current file's location when there is one.
		if (serverFilePath != null) {
			chooser = new JFileChooser(new File(serverFilePath));
		} else {
			chooser = new JFileChooser();
		}

		chooser.setFileFilter(new PropertiesFileFilter());
		// Changes are saved to, or discarded from, the current file before the path moves to the
		// chosen one. Cancelling either dialog keeps the current file and settings.
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION && confirmDiscardChanges()) {
			serverFilePath = chooser.getSelectedFile().getAbsolutePath();
			// Recording the path in adminSettings makes the next start open this file; it reaches
			// disk when the application exits.
			adminSettings.setProperty("filename", serverFilePath);
			// Changes were already handled by the prompt above, so clearing the flag keeps
			// loadServer from asking a second time.
			modified = false;
			loadServer(false);
		}
	}


	private void exitApp(ActionEvent evt) {
		// Unlike closing the window, the Exit item does not warn about an empty account list.
		if (confirmDiscardChanges()) {
			saveAdminSettings();
			System.exit(0);
		}
	}


	/**
	 * These static hooks let the forwarder classes in this package reach the private handlers.
	 */
	static void addAccount(Main main, ActionEvent evt) {
		main.addAccount(evt);
	}

	static void addAccountFromMenu(Main main, ActionEvent evt) {
		main.addAccountFromMenu(evt);
	}

	static void saveSettings(Main main, ActionEvent evt) {
		main.saveSettings(evt);
	}

	static void deleteAccount(Main main, ActionEvent evt) {
		main.deleteAccount(evt);
	}

	static void openSettings(Main main, ActionEvent evt) {
		main.openSettings(evt);
	}

	// =============================================================================
	//                                                        main()
	// =============================================================================
	public static void main(String[] args) {
		// The constructor loads the admin settings and the server before the frame is shown.
		Main frame = new Main(args);
		frame.show();
	}

	// =============================================================================
	//                                                         Initialization code
	// =============================================================================
	private void buildUi() {

	    // Only creates the components and wires them to their handlers; the constructor attaches
	    // the menu bar and toolbar afterwards, and pack at the end sizes the frame from the split
	    // pane's preferred size.
	    menuBar = new JMenuBar();
	    fileMenu = new JMenu();
	    newMenuItem = new JMenuItem();
	    openMenuItem = new JMenuItem();
	    saveMenuItem = new JMenuItem();
	    saveAsMenuItem = new JMenuItem();
	    menuSeparator = new JSeparator();
	    exitMenuItem = new JMenuItem();
	    editMenu = new JMenu();
	    newAccountMenuItem = new JMenuItem();
	    deleteAccountMenuItem = new JMenuItem();
	    helpMenu = new JMenu();
	    aboutMenuItem = new JMenuItem();
	    accountsPopupMenu = new JPopupMenu();
	    addAccountMenuItem = new JMenuItem();
	    accountPopupMenu = new JPopupMenu();
	    deleteAccountPopupItem = new JMenuItem();
	    toolBar = new JToolBar();
	    newButton = new JButton();
	    openButton = new JButton();
	    saveButton = new JButton();
	    toolbarSeparator = new JToolBar.Separator();
	    newAccountButton = new JButton();
	    splitPane = new JSplitPane();
	    treePane = new JScrollPane();
	    tree = new JTree(treeModel);
	    detailPane = new JScrollPane();

	    fileMenu.setText("File");
	    newMenuItem.setText("New");
	    newMenuItem.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent evt) {
		        newSettings(evt);
		    }
		});

	    fileMenu.add(newMenuItem);

	    openMenuItem.setText("Open");
	    openMenuItem.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent evt) {
		        openSettings(evt);
		    }
		});

	    fileMenu.add(openMenuItem);

	    saveMenuItem.setText("Save");
	    saveMenuItem.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent evt) {
		        saveSettings(evt);
		    }
		});

	    fileMenu.add(saveMenuItem);

	    saveAsMenuItem.setText("Save As...");
	    saveAsMenuItem.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent evt) {
		        saveAs(evt);
		    }
		});

	    fileMenu.add(saveAsMenuItem);

	    fileMenu.add(menuSeparator);

	    exitMenuItem.setText("Exit");
	    exitMenuItem.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent evt) {
		        exitApp(evt);
		    }
		});

	    fileMenu.add(exitMenuItem);

	    menuBar.add(fileMenu);

	    editMenu.setText("Edit");
	    newAccountMenuItem.setText("New Account");
	    // The Edit menu item and the toolbar button both go to addAccount, which runs the license
	    // check.
	    newAccountMenuItem.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent evt) {
		        addAccount(evt);
		    }
		});

	    editMenu.add(newAccountMenuItem);

	    deleteAccountMenuItem.setText("Delete Account");
	    // The menu path takes the current tree selection, while the popup item below uses the node
	    // recorded by showTreePopup.
	    deleteAccountMenuItem.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent evt) {
		        deleteAccountFromMenu(evt);
		    }
		});

	    editMenu.add(deleteAccountMenuItem);

	    menuBar.add(editMenu);

	    helpMenu.setText("Help");
	    aboutMenuItem.setText("About");
	    aboutMenuItem.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent evt) {
		        showAbout(evt);
		    }
		});

	    helpMenu.add(aboutMenuItem);

	    menuBar.add(helpMenu);

	    addAccountMenuItem.setText("Add account");
	    addAccountMenuItem.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent evt) {
		        addAccountFromMenu(evt);
		    }
		});

	    accountsPopupMenu.add(addAccountMenuItem);

	    deleteAccountPopupItem.setText("Delete account");
	    deleteAccountPopupItem.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent evt) {
		        deleteAccount(evt);
		    }
		});

	    accountPopupMenu.add(deleteAccountPopupItem);

	    newButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/dorraria/time/gui/filenew.png")));
	    newButton.setToolTipText("New settings");
	    newButton.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent evt) {
		        newSettings(evt);
		    }
		});

	    toolBar.add(newButton);

	    openButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/dorraria/time/gui/fileopen.png")));
	    openButton.setToolTipText("Open settings");
	    openButton.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent evt) {
		        openSettings(evt);
		    }
		});

	    toolBar.add(openButton);

	    saveButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/dorraria/time/gui/filesave.png")));
	    saveButton.setToolTipText("Save settings");
	    saveButton.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent evt) {
		        saveSettings(evt);
		    }
		});

	    toolBar.add(saveButton);

	    toolBar.add(toolbarSeparator);

	    newAccountButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/dorraria/time/gui/identity.png")));
	    newAccountButton.setToolTipText("New Account");
	    newAccountButton.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent evt) {
		        addAccount(evt);
		    }
		});

	    toolBar.add(newAccountButton);

	    // Closing is left to onWindowClosing, which can keep the window open.
	    setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
	    addWindowListener(new WindowAdapter() {
		    public void windowClosing(WindowEvent evt) {
		        onWindowClosing(evt);
		    }
		});

	    // The tree side starts 200 pixels wide.
	    splitPane.setDividerLocation(200);
	    splitPane.setPreferredSize(new Dimension(600, 600));
	    tree.addMouseListener(new MouseAdapter() {
		    public void mousePressed(MouseEvent evt) {
		        onTreeMousePressed(evt);
		    }

		    public void mouseReleased(MouseEvent evt) {
		        onTreeMouseReleased(evt);
		    }
		});

	    treePane.setViewportView(tree);

	    splitPane.setLeftComponent(treePane);

	    detailPane.setMinimumSize(new Dimension(300, 200));
	    detailPane.setPreferredSize(new Dimension(500, 400));
	    splitPane.setRightComponent(detailPane);

	    getContentPane().add(splitPane, BorderLayout.CENTER);

	    pack();
	}
}
