/*
 * Parses admin command-line arguments, then either talks to a running server over a socket or
 * edits the accounts file named in the server directory's server.properties. run picks one command
 * word and its options, loads server.properties from the given directory, and resolves the
 * accounts file path against that directory before dispatching. The status and stop commands find
 * the server by sending a ping action to local addresses on the configured port. Add, change and
 * remove first test the lock and then hold the account lock around each load-modify-store of the
 * accounts file, while list and view only read it.
 */
package com.dorraria.time.gui;

import com.dorraria.time.common.Account;
import com.dorraria.time.common.Accounts;
import com.dorraria.time.common.License;
import com.dorraria.time.common.ServerUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

/**
 * Command line admin client.
 */
public class CommandLine {
	
	/**
	 * Creates and run the client application.
	 * @param args command line parameters
	 */
	public static void main(String args[]) {
		new CommandLine().run(args);
	}

	/**
	 * Parses the command line and executes the requested command.
	 */
	public void run(String[] args) {
		
		if(args.length < 1) {
			
			this.printUsage(null);
			return;
		}
		
		// cmd stays 0 until the first command word is seen; the cmd_* values are compile-time
		// constants so they can serve as case labels in the switch below.
		int cmd = 0;
		final int cmd_status = 1;
		final int cmd_stop = 2;
		final int cmd_list = 3;
		final int cmd_add = 4;
		final int cmd_chg = 5;
		final int cmd_rmv = 6;
		final int cmd_view = 7;
		final int cmd_license = 8;
		String o_serverdir = null;
		String o_userid = null;
		String o_passwd = null;
		String o_type = null;
		String o_firstname = null;
		String o_middlename = null;
		String o_lastname = null;
		String o_email = null;
		String o_rights = null;
		// Each argument is tested against every check in turn. A command word counts only while
		// cmd is 0, and options are recognised only after a command that accepts them, so for "a
		// -u bob /srv" cmd becomes add, o_userid becomes bob and /srv becomes the server
		// directory.
		for(int i = 0; i < args.length; i++) {
			
			// Empty arguments are skipped entirely.
			if(args[i].length() > 0) {
				
				boolean match = false;
				if(args[i].equals("status") && cmd == 0) {
					
					cmd = cmd_status;
					match = true;
				}
				if(args[i].equals("stop") && cmd == 0) {
					
					cmd = cmd_stop;
					match = true;
				}
				if(args[i].equals("license") && cmd == 0) {
					
					cmd = cmd_license;
					match = true;
				}
				if(args[i].equals("l") && cmd == 0) {
					
					cmd = cmd_list;
					match = true;
				}
				if(args[i].equals("a") && cmd == 0) {
					
					cmd = cmd_add;
					match = true;
				}
				if(args[i].equals("c") && cmd == 0) {
					
					cmd = cmd_chg;
					match = true;
				}
				if(args[i].equals("v") && cmd == 0) {
					
					cmd = cmd_view;
					match = true;
				}
				if(args[i].equals("r") && cmd == 0) {
					
					cmd = cmd_rmv;
					match = true;
				}
				// -h is honoured at any position and is checked before the options, ending the run
				// after printing usage.
				if(args[i].equals("-h")) {
					
					this.printUsage(null);
					return;
				}
				// Value options need a following argument; when it is absent the flag itself stays
				// unmatched and falls through to the server-directory handling below. args[++i]
				// consumes the value so the loop does not see it as a separate argument.
				if(args[i].equals("-e") && args.length > i + 1 &&
						(cmd == cmd_add || cmd == cmd_chg)) {
					
					o_email = args[++i];
					match = true;
				}
				if(args[i].equals("-f") && args.length > i + 1 &&
						(cmd == cmd_add || cmd == cmd_chg)) {
					
					o_firstname = args[++i];
					match = true;
				}
				if(args[i].equals("-m") && args.length > i + 1 &&
						(cmd == cmd_add || cmd == cmd_chg)) {
					
					o_middlename = args[++i];
					match = true;
				}
				if(args[i].equals("-l") && args.length > i + 1 &&
						(cmd == cmd_add || cmd == cmd_chg)) {
					
					o_lastname = args[++i];
					match = true;
				}
				if(args[i].equals("-p") && args.length > i + 1 &&
						(cmd == cmd_add || cmd == cmd_chg)) {
					
					o_passwd = args[++i];
					match = true;
				}
				if(args[i].equals("-r") && args.length > i + 1 &&
						(cmd == cmd_add || cmd == cmd_chg)) {
					
					o_rights = args[++i];
					match = true;
				}
				if(args[i].equals("-t") && args.length > i + 1 &&
						(cmd == cmd_add || cmd == cmd_chg)) {
					
					o_type = args[++i];
					match = true;
				}
				// -u is also accepted for remove and view, which only need the user id.
				if(args[i].equals("-u") && args.length > i + 1 &&
						(cmd == cmd_add || cmd == cmd_chg || cmd == cmd_rmv || cmd == cmd_view)) {
					
					o_userid = args[++i];
					match = true;
				}
				// The first unmatched argument becomes the server directory and any later one is
				// rejected, with a message that depends on whether a command was already chosen;
				// with "a a dir" the repeated a becomes the directory and dir is reported.
				if(!match) {
					
					if(o_serverdir != null) {
						
						if(cmd != 0)
							this.printUsage("Invalid argument for the command: " +args[i]);
						else
							this.printUsage("Invalid argument: " +args[i]);
						return;
					}
					else
						o_serverdir = args[i];
				}
			}
		}
		
		// Both a command and a directory are required; missing either prints plain usage.
		if(cmd == 0 || o_serverdir == null) {
			
			this.printUsage(null);
			return;
		}
		
		Properties properties = new Properties();
		String server_props = ServerUtils.joinPath(o_serverdir, "server.properties");
		// server.properties must exist in the given directory; any failure to open or parse it
		// ends the run with a message on standard error.
		try {
			try(FileInputStream in = new FileInputStream(server_props)) {
				properties.load(in);
			}
		}
		catch(Exception e) {
			
			System.err.println("Cannot load \"" +server_props +"\".");
			return;
		}
		
		String filename = properties.getProperty("filename", null);
		if(filename == null) {
			
			System.out.println("Invalid server.properties file, \"filename\" property is missing.");
			return;
		}
		// The accounts file name is resolved relative to the server directory, so every account
		// command uses the same path that the lock calls receive.
		filename = ServerUtils.joinPath(o_serverdir, filename);
		
		try {
			switch(cmd) {
				
				case cmd_status: {
					
					// The server counts as running when any permitted local address answers a ping
					// on the configured port.
					InetAddress addr = findReachableAddress(getInterfaces(properties), getPort(properties));
					if(addr != null)
						System.out.println("Server status: running");
					else
						System.out.println("Server status: stopped");
					break;
				}
				case cmd_stop: {
					
					// sendStop finds the server the same way status does and then sends it the
					// stop action.
					sendStop(properties);
					System.out.println("Server stopping");
					break;
				}
				case cmd_list: {
					
					Accounts all_accounts = Accounts.load(filename);
					// Accounts are printed in the iteration order of the map returned by
					// getUserList, each user id padded to 12 columns before the name.
					Iterator i = all_accounts.getUserList().values().iterator();
					while(i.hasNext()) {
						
						Account account = (Account)i.next();
						System.out.println(padRight(account.getUserid(), 12) +" " +account.getName());
					}
					break;
				}
				case cmd_add:
				case cmd_chg: {
					
					// testLock runs before any validation; when it fails, the reason comes from
					// ServerUtils.takeLastError and nothing else is checked.
					if(!ServerUtils.testLock(filename)) {
						
						System.err.println(ServerUtils.takeLastError());
						return;
					}
					
					// Type and rights are parsed even when their options were not given; a
					// negative result means the text was not recognised. The parsed values are
					// applied further down only when the matching option was supplied.
					int type = Account.parseType(o_type);
					if(type < 0) {
						
						System.err.println("Invalid account type " +o_type);
						return;
					}
					
					int rights = Account.parseRight(o_rights);
					if(rights < 0) {
						
						System.err.println("Invalid account right " +o_rights);
						return;
					}
					
					if(o_userid == null) {
						
						System.err.println("User id must be specified with -u option.");
						return;
					}
					
					// Only add demands a password and names; change may update any subset of
					// fields.
					if(cmd == cmd_add) {
						
						if(o_passwd == null) {
							
							System.err.println("Password must be specified with -p option.");
							return;
						}
						// type 1 is a person account, anything else a resource
						if(type == Account.TYPE_PERSON) {
							
							if(o_firstname == null) {
								
								System.err.println("First name must be specified with -f option.");
								return;
							}
							if(o_lastname == null) {
								
								System.err.println("Last name must be specified with -l option.");
								return;
							}
						}
						else {
							
							if(o_lastname == null) {
								
								System.err.println("Resource name must be specified with -l option.");
								return;
							}
						}
					}
					
					// A result above zero means the lock is held. Every exit from this block must
					// call releaseAccountLock, as the two early returns, the normal path and the
					// catch below do.
					if(ServerUtils.acquireAccountLock(filename) > 0L) {
						try {
						
							Accounts all_accounts = Accounts.load(filename);
							Account a = all_accounts.getAccount(o_userid);
							// The existence check runs on the file as reloaded under the lock, so
							// it reflects the file while the lock is held.
							if(cmd == cmd_add && a != null) {
							
								System.err.println("Account exists.");
								ServerUtils.releaseAccountLock(filename);
								return;
							}
							if(cmd == cmd_chg && a == null) {
							
								System.err.println("Account does not exist.");
								ServerUtils.releaseAccountLock(filename);
								return;
							}
							// For add, a fresh Account is created and added to the collection
							// before its fields are set; for change the loaded account is edited
							// in place.
							if(cmd == cmd_add)
								a = new Account();
							a.setUserid(o_userid);
							if(cmd == cmd_add)
								all_accounts.addAccount(a);
							// Each field is overwritten only when its option was given, so "c -u
							// bob -f X dir" replaces only the first name.
							if(o_passwd != null)
								a.setPassword(o_passwd);
							if(o_firstname != null)
								a.setFirstName(o_firstname);
							if(o_middlename != null)
								a.setMiddleName(o_middlename);
							if(o_lastname != null)
								a.setLastName(o_lastname);
							if(o_email != null)
								a.setEmail(o_email);
							// The o_ checks keep a change from resetting type or rights when -t or
							// -r was omitted, even though both were parsed above.
							if(o_type != null)
								a.setType(type);
							if(o_rights != null)
								a.setDefaultRights(rights);
						
							// The file is rewritten only after all fields are set, and the lock is
							// released once the store completes.
							all_accounts.store(filename);
							if(cmd == cmd_add)
								System.out.println("Account added.");
							else
								System.out.println("Account changed.");
							
							ServerUtils.releaseAccountLock(filename);
						}
						catch(Exception e) {

							// A failed load or store still releases the lock before the error is reported.
							ServerUtils.releaseAccountLock(filename);
							// Rethrowing hands the error to the outer Throwable catch, which
							// prints its stack trace.
							throw e;
						}
					}
					else {
						
						System.err.println(ServerUtils.takeLastError());
						return;
					}
					break;
				}
				case cmd_rmv: {
					
					// Remove needs no type or rights, only a passing lock test and a user id.
					if(!ServerUtils.testLock(filename)) {
						
						System.err.println(ServerUtils.takeLastError());
						return;
					}
					
					if(o_userid == null) {
						
						System.err.println("User id must be specified with -u option.");
						return;
					}
					
					if(ServerUtils.acquireAccountLock(filename) > 0L) {
						try {
						
							Accounts all_accounts = Accounts.load(filename);
							// When removeAccount reports no match the file is not rewritten, but
							// the lock is still released below.
							if(all_accounts.removeAccount(o_userid)) {
							
								all_accounts.store(filename);
								System.out.println("Account removed.");
							}
							else
								System.out.println("Account not found.");
							ServerUtils.releaseAccountLock(filename);
						}
						catch(Exception e) {

							// A failed load or store still releases the lock before the error is reported.
							ServerUtils.releaseAccountLock(filename);
							throw e;
						}
					}
					else {
						
						System.err.println(ServerUtils.takeLastError());
						return;
					}
					break;
				}
				case cmd_view: {
					
					// View reads the file without taking the account lock; a resource account's
					// name is kept in the last-name field, which is why only that field is printed
					// for it.
					Accounts accounts = Accounts.load(filename);
					Account a = accounts.getAccount(o_userid);
					if(a != null) {
						
						System.out.println("User id:        " +a.getUserid());
						if(a.getType() == Account.TYPE_PERSON) {
							
							System.out.println("First name:     " +a.getFirstName());
							System.out.println("Middle initial: " +a.getMiddleName());
							System.out.println("Last name:      " +a.getLastName());
							System.out.println("Email:          " +a.getEmail());
						}
						else
							System.out.println("Name:           " +a.getLastName());
						System.out.println("Type:           " +a.getTypeStr());
						System.out.println("Default rights: " +a.getDefaultRightsStr());
					}
					else
						System.out.println("Account not found.");
					break;
				}
				case cmd_license: {

					// A hash mismatch is reported as a missing license, and a matched but invalid
					// license prints no details.
					License license = License.load(this, ServerUtils.getLicensePath(o_serverdir), false, false);
					if(license.isHashMatched()) {

						if(license.isValid()) {

							System.out.println("Organisation: " +license.getOrganisation());
							System.out.println("Max users:    " +license.getUserLimit());
							System.out.println("Created:      " +DateFormat.getDateInstance().format(license.getCreated().getTime()));
							Calendar expiry = license.getExpiry();
							String expiry_str = "Never";
							// A null expiry means the license has no end date and is shown as
							// Never.
							if(expiry != null)
								expiry_str = DateFormat.getDateInstance().format(expiry.getTime());
							System.out.println("Expires:      " +expiry_str);
							System.out.println("License is valid.");
						}
						else
							System.out.println("License is not valid.");
					}
					else
						System.out.println("No License file found.");
					break;
				}
			}
		}
		catch(Throwable e) {
			
			// Any error from the commands, including the rethrown load and store failures, is
			// printed here and run then returns normally.
			e.printStackTrace();
		}
	}
	
	/**
	 * The optional message goes between the banner and the usage text; a null message is left out.
	 */
	private static void printUsage(String message) {
		
		System.out.println("Norvale Time Server Admin client 1.1");
		if(message != null)
			System.out.println(message);
		System.out.println("Usage: command.[sh|bat] command [options] path");
		System.out.println();
		System.out.println("Commands:");
		System.out.println("a         Add new account");
		System.out.println("c         Change existing account");
		System.out.println("l         List accounts");
		System.out.println("r         Remove account");
		System.out.println("status    Server status");
		System.out.println("stop      Stop server");
		System.out.println("v         View account");
		System.out.println();
		System.out.println("General options:");
		System.out.println("-h        Display usage");
		System.out.println();
		System.out.println("Options with add, change, remove and view commands:");
		System.out.println("-u id     User id (mandatory)");
		System.out.println();
		System.out.println("Options with add and change commands:");
		System.out.println("-e email  Email address");
		System.out.println("-f name   First name");
		System.out.println("-m init   Middle initial");
		System.out.println("-l name   Last name or resource name");
		System.out.println("-p pass   User password");
		System.out.println("-r right  Default right as NONE,READ (default),WRITE,FULL");
		System.out.println("-t type   Account type as PERSON (default),RESOURCE");
	}
	
	/**
	 * Appends spaces until s is l characters long; longer strings come back unchanged, so "bob"
	 * with l of 12 gains nine spaces.
	 */
	private static String padRight(String s, int l) {
		
		while(s.length() < l)
			s += " ";
		return s;
	}

	/**
	 * Sends a reload command to the server.
	 */
	protected static boolean sendReload(Properties prop) {
		
		return sendAction(prop, "reload");
	}

	/**
	 * Sends a stop command to the server.
	 */
	protected static boolean sendStop(Properties prop) {
		
		return sendAction(prop, "stop");
	}

	/**
	 * Sends an action to the server.
	 * @return false if the server was found but did not acknowledge the action,
	 *         true otherwise
	 */
	protected static boolean sendAction(Properties prop, String action) {
		
		// The port is read once and used for both the ping search and the action, so both reach
		// the same server port.
		int port = getPort(prop);
		InetAddress addr = findReachableAddress(getInterfaces(prop), port);
		if(addr != null) {
			
			return sendCommand(addr, port, action);
		}
		else
			return true;
	}

	/**
	 * Searches a local address on which the server answers a "ping" command.
	 * @param filter addresses to try, or null for all local addresses
	 * @param port server port
	 * @return InetAddress on which the server answered. Returns null
	 *         if server not running or the command failed.
	 */
	protected static InetAddress findReachableAddress(Vector filter, int port) {

		try {

			// Every address of every local interface is tried in enumeration order, and the first
			// one whose ping is acknowledged is returned.
			Enumeration interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {

				NetworkInterface iface = (NetworkInterface) interfaces.nextElement();

				Enumeration addresses = iface.getInetAddresses();
				while (addresses.hasMoreElements()) {

					InetAddress addr = (InetAddress) addresses.nextElement();

					boolean match = false;

					// With a filter, an address is pinged only if it equals one of the filter's
					// entries; the scan continues after a match, which does not change the result.
					if (filter != null) {

						Iterator i = filter.iterator();
						while (i.hasNext()) {

							InetAddress addr2 = (InetAddress) i.next();
							if (addr.equals(addr2))
								match = true;
						}
					}

					if (filter == null || match) {

						if (sendCommand(addr, port, "ping")) {
							
							return addr;
						}
					}
				}
			}
		}
		catch (Exception e) {
		}
		// An exception while enumerating interfaces ends the search and yields null, the same
		// result as finding no server.
		return null;
	}

	/**
	 * Get network interfaces.
	 */
	protected static Vector getInterfaces(Properties prop) {

		String interface_str = "";
	
		try {

			// A missing interface property becomes the empty string before it is handed to
			// ServerUtils.resolveInterfaces.
			interface_str = prop.getProperty("interface", "");

		}
		catch (Exception e) {
		}

		return ServerUtils.resolveInterfaces(interface_str, null);
	}

	/**
	 * Get server port number.
	 */
	protected static int getPort(Properties prop) {

		// 7070 is kept when port is missing, not a string or not a number, because the cast or
		// parseInt throws and the exception is ignored.
		int port = 7070;

		try {

			port = Integer.parseInt((String) prop.get("port"));
		}
		catch (Exception e) {
		}
		return port;
	}

	/**
	 * Sends a command to the server and waits for the end-of-message byte (26).
	 * @return true if the server acknowledged the command
	 */
	private static boolean sendCommand(InetAddress addr, int port, String command) {

		// The socket and its streams are closed when the try block ends.
		try (Socket s = new Socket(addr, port)) {

			OutputStream os = s.getOutputStream();
			InputStream is = s.getInputStream();

			// The request is an XML declaration line followed by a calendar element carrying the
			// action type, terminated by byte 26.
			writeString(os, "<?xml version = '1.0' encoding = 'ISO-8859-15' ?>\n");
			writeString(os, "<calendar><action type=\"" +command +"\"></action></calendar>" +(char)26);

			// Polling uses available() so reads never block; b keeps the last byte read in each
			// drain, and up to 100 rounds of 10 ms give the server about one second to answer.
			int b = 0;
			int tries = 100;
			while (b != 26 && tries > 0) {

				while (is.available() > 0)
					b = is.read();

				if (b != 26) {

					Thread.sleep(10);
					tries--;
				}
			}

			// A timeout, refused connection or I/O error all end up returning false.
			if (b == 26)
				return true;
		}
		catch (Exception e) {
		}
		return false;
	}

	/**
	 * Write string to an output stream.
	 */
	private static void writeString(OutputStream os, String str) throws IOException {

		// getBytes() encodes with the platform default charset.
		os.write(str.getBytes());
	}
}
