/*
 * Serves one client request at a time on a reusable worker thread: the server hands over a socket
 * channel and reader through assign, run wakes and calls handleRequest, and handleRequest reads
 * the XML request, pulls the action type and credentials out of its action element, and dispatches
 * to a handler that writes XML fragments. Every reply is wrapped in a calendar element and
 * followed by an end-marker byte sequence. All output passes through sendBytes into one 8 KB
 * buffer, which is drained to the channel whenever it would overflow and once more when the
 * request ends. After each request the worker clears its channel and asks the server through
 * returnHandler whether to wait for another one.
 */
package com.dorraria.time.server;

import com.dorraria.time.common.Account;
import com.dorraria.time.common.Accounts;
import com.dorraria.time.common.ServerUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** Establishes connection to the client and handle its request via
 *  calendar server. Any failure will have effect on this thread only. */
class ConnectionWorker implements Runnable {
	/**
	 * Supplies the charset, account table, event index, message queue and entry storage that every
	 * handler works against.
	 */
	private CalendarServer server;
	/**
	 * Null while the worker is idle; run waits on this object's monitor until assign sets it.
	 */
	private SocketChannel channel;
	/**
	 * Source of the request text; it is read once per request in handleRequest.
	 */
	private SocketMessageReader request;
	/**
	 * Outgoing buffer that stays in write mode between sendBytes calls and is flipped only while
	 * it is drained to the channel.
	 */
	private ByteBuffer   buffer;
	/**
	 * Built from the server charset and used by decode to turn stored entry bytes back into text.
	 */
	private CharsetDecoder decoder;

	/**
	 * Writes DOM nodes without an XML declaration, because handleRequest has already written one
	 * for the whole reply.
	 */
	private Transformer transformer;
	/**
	 * Format for full timestamps such as 2024-03-05 14:30; getTimeOfDay also uses it to parse bare
	 * times.
	 */
	private SimpleDateFormat dateTimeFormat;
	private SimpleDateFormat dateFormat;
	private SimpleDateFormat timeFormat;

	/**
	 * Cleared by stop, by an interrupt during wait, or when returnHandler answers false.
	 */
	private boolean running;

	/**
	 * Static, so it is built by the first worker constructed and then shared by all of them.
	 */
	private static byte[] endMarker;

	// constructor - create transformer and date formats
	protected ConnectionWorker(CalendarServer server) {
		this.server = server;
		try {
			running = true;
			channel = null;
			buffer  = ByteBuffer.allocate(1024 * 8);
			dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			timeFormat = new SimpleDateFormat("HH:mm");

			transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-15");

			decoder = server.charset.newDecoder();
			// The encoder is not kept; creating it makes an unusable charset fail here, in the
			// constructor, instead of partway through a reply.
			server.charset.newEncoder();  // just for check

			if (endMarker == null) endMarker = server.toIsoBytes("\032");
		} catch (Throwable error) {
			// Any failure during setup goes to the server with the flag set to true; fields not
			// reached yet stay null.
			server.handleError(this, error, true);
		}
	}

	// request conection handler to exit
	protected synchronized void stop() {
		// notify needs the monitor, which is why the method is synchronized; it wakes run if it is
		// blocked in wait.
		running = false;
		notify();
	}

	// assign connection to this thread
	protected synchronized void assign(SocketChannel channel, SocketMessageReader reader) {
		// The channel is set before notify, so the woken run loop sees a non-null channel and
		// handles it.
		this.channel = channel;
		this.request = reader;
		notify();
	}

	// clear internal buffers, prepare object for reuse
	private void reset() {
		channel = null;
		request = null;
		// rewind only moves the position to zero; handleRequest has already cleared the buffer
		// after draining it.
		buffer.rewind();
	}

	// run request loop - wait for request, handle it and wait again
	public synchronized void run() {
		while (running) {
			if (channel == null) {
				try {
					// A wake-up from stop, or one with no channel set, leaves channel null, and
					// the loop checks running again before doing anything.
					wait();
				} catch (InterruptedException iee) {
					running = false;
				}
			}
			if (running && channel != null) {
				handleRequest();
				reset();
				// The server's answer decides whether this thread stays in the pool or leaves the
				// loop and ends.
				running = server.returnHandler(this);
			}
		}
		// The thread count is lowered while holding the idleHandlers monitor, the same object the
		// server passes around for its idle pool.
		synchronized (server.idleHandlers) {
			server.handlerCount--;
		}
	}

	// write DOM node to the given result
	private void transformNode(Node node, StreamResult result) {
		try {
			transformer.transform(new DOMSource(node), result);
		} catch (TransformerException ex) {
			// Errors are reported but not thrown, so the caller goes on with whatever the stream
			// has received.
			server.handleError(this, ex);
		}
	}

	// handle a request and write a response
	private void handleRequest() {
		// The outer try covers the writes themselves; the inner try turns any failure while
		// handling the request into error 4 and still closes the calendar element.
		try {
			sendString("<?xml version = '1.0' encoding='ISO-8859-15' ?>\n");
			sendString("<calendar>\n");

			try {
				// During maintenance the request is not read at all, and the reply is just error
				// 3.
				if (!server.maintenanceRunning) {
					Socket socket = channel.socket();
					String parsableRequest = request.readText(this);
					server.printDebug(parsableRequest);
					String action = null;
					String userName = null;
					String password = null;

					NodeList listnodes = null;
					Long changed = null;
					Integer userid = null;
					// The default of 0.9 means a request with no version element is answered with
					// error 5.
					double ver = 0.9;

					// any invalid xml will trigger exception and an error reply
					Document document = server.parseXml(new InputSource(
																															new StringReader(parsableRequest)));
					// Only the first child of the document is read; listnodes keeps that element's
					// children, and the handlers search them for entry, globalid, id, right and
					// newpass elements.
					Node main = document.getChildNodes().item(0);
					if (main != null) {
						listnodes = main.getChildNodes();
						for (int i = 0; i < listnodes.getLength(); i++) {
							Node node = listnodes.item(i);
							if (node.getNodeName().equals("action")) {
								// A missing type attribute makes this line throw, and the inner
								// catch answers with error 4; when an element appears more than
								// once, the last one wins.
								action = node.getAttributes().getNamedItem("type").getNodeValue();
								NodeList attrs = node.getChildNodes();
								for (int j = 0; j < attrs.getLength(); j++) {
									Node node2 = attrs.item(j);
									if (node2.getNodeName().equals("user")) {
										userName = getText(node2);
									}
									if (node2.getNodeName().equals("pass")) {
										password = getText(node2);
									}
									if (node2.getNodeName().equals("userid")) {
										userid = getInteger(node2);
									}
									if (node2.getNodeName().equals("synctime")) {
										changed = getLongOrNull(node2);
									}
									if (node2.getNodeName().equals("version")) {
										ver = getDouble(node2);
									}
								}
							}
						}
					}

					// admin choice
					if (action.equals("ping") || action.equals("reload") || action.equals("stop")) {
						// Admin actions are obeyed only when the peer address belongs to this
						// machine; any other peer is logged and gets an empty calendar element.
						if (isLocalClient()) {
							// ping - don't reply - just respond without damage
							if (action.equals("reload")) {
								server.printDebug("reload");
								// Replaces the shared account table, so later requests on every
								// worker see the reloaded accounts.
								server.accounts = Accounts.load(server.calendarName); // reload accounts from file
							}
							if (action.equals("stop")) {
								server.printDebug("stop server");
								server.wakeSelector();
								Accounts.load(server.calendarName); // reload accounts from file
							}
						} else {
							server.printMessage("Unauthorized admin request from " + socket.getInetAddress().getHostAddress());
						}
					} else {
						// old version
						if (!(ver >= 1)) {
							sendString("<action><error>5</error></action>\n");
						} else {
							// A negative id means the credentials were rejected; error 1 is
							// written, and the check on the action block below then skips every
							// handler.
							Integer origUserId = new Integer(server.accounts.getId(userName, password));
							if (origUserId.intValue() < 0) {
								server.printMessage("Invalid credentials for user " + userName);
								sendString("<action><error>1</error></action>\n");
							}
							// A missing or zero userid means the caller acts on its own account.
							if (userid == null || userid.intValue() == 0) userid = origUserId;

							// The checks are independent ifs, but since action is a single string
							// at most one handler runs; an unknown action gets an empty reply.
							if (action != null && origUserId.intValue() >= 0) {
								if (action.equals("sync")) {
									// Syncing another account's calendar needs at least read right
									// on that account.
									if (server.accounts.checkAccess(origUserId, userid, Account.RIGHT_READ)) {
										syncEntries(userid, origUserId, changed, document, listnodes);
									} else sendString("<action><error>2</error></action>\n");
								}
								if (action.equals("getentries")) sendEntriesByGlobalId(origUserId, document, listnodes);
								if (action.equals("userlist")) sendUserList();
								if (action.equals("userbusy")) sendEntriesInPeriod(document, listnodes);
								if (action.equals("userworkdays")) sendUserSettings(document, listnodes);
								if (action.equals("getuserrights")) sendRights(userid);
								if (action.equals("setuserrights")) {
									// Changing the rights of an account needs full right on it.
									if (server.accounts.checkAccess(origUserId, userid, Account.RIGHT_FULL)) setRights(userid, listnodes);
									else sendString("<action><error>2</error></action>\n");
								}
								// Password changes always apply to the authenticated account,
								// never to the userid given in the request.
								if (action.equals("changepass")) changePassword(origUserId, listnodes);
							}
						}
					}
				} else sendString("<action><error>3</error></action>\n"); // busy
			} catch (Throwable error) {
				sendString("<action><error>4</error></action>\n"); // failed
				server.handleError(this, error);
			}

			// Written after both success and handled failure, so the client always gets a closed
			// document and the end marker.
			sendString("</calendar>\n");
			sendBytes(endMarker);
			buffer.flip();
			// A non-blocking channel may take only part of the buffer, so the rest is written
			// as sendBytes does.
			while (buffer.hasRemaining()) {
				// A non-blocking write may accept nothing, so the loop waits 50 ms and tries again
				// instead of spinning.
				if (channel.write(buffer) == 0) Thread.sleep(50);
			}
			// Returns the buffer to write mode for the next request on this worker.
			buffer.clear();
		} catch (Throwable error) { // catch it and keep alive
			server.handleError(this, error);
			// Closing the channel ends this connection; an exception from close is ignored.
			try { channel.close(); } catch (Exception e) {};
		}
	} // end handle request

	// produce entry messages for requested user
	private void syncEntries(Integer userid, Integer origUserId, Long changed, Document document, NodeList listnodes)
		throws IOException, SAXException {
		server.printDebug("sync action for " + userid);
		int totalsync = 0;
		long settingsSync = 0;
		int right = server.accounts.getRight(origUserId, userid);
		// One timestamp is used both as the stored change time and as the returned sync time, so
		// entries written in this call are not fetched again by the client's next sync.
		Long now = new Long(System.currentTimeMillis());
		String nows = String.valueOf(now.longValue());
		// The cast to long comes before the multiplications: 30 days gives 30 * 86,400,000 =
		// 2,592,000,000 ms, which is more than an int can hold.
		long removeTime = (long)server.removeTime * 24 * 60 * 60 * 1000;

		// A client whose last sync is older than removeTime days is reset to 0 and told to do a
		// full resync. A missing or non-numeric synctime leaves changed null, and this line
		// throws.
		if (changed.longValue() != 0 && changed + removeTime < now) {
			changed = new Long(0);
			totalsync = 1;
		}

		// create index of processed global ids - except message queue all entries should be valid
		Vector processedEntries = new Vector();
		if (right >= Account.RIGHT_WRITE) {
			EventAccount accountEntry;
			for (int k = 0; k < listnodes.getLength(); k++) {
				CalendarEntry entry;
				Node node = listnodes.item(k);
				if (node.getNodeName().equals("entry")) {
					entry = new CalendarEntry(this, server.accounts, userid, node);
					// Incomplete entries are skipped without any reply.
					if (entry.isComplete()) {
						// Entries of type -1 are processed only for callers with full right.
						if (!(entry.type == -1 && right < Account.RIGHT_FULL)) {
							ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);

							// Both elements go before the globalid node, so the stored XML records
							// the owner and the change time.
							insertElement(document, node, entry.globalIdNode, "user", userid.toString());
							insertElement(document, node, entry.globalIdNode, "changed", nows);

							// process local event status
							entry.updateStatus(this, document); // create default event status values

							// A global id of 0 marks a new entry from the client: it gets a fresh
							// id and is echoed back with its local id still present, so the client
							// can match the two ids, and then it is stored without the local id.
							if (entry.globalId.longValue() == 0) {
								entry.globalId = server.nextId();

								// set retrived global id to entry
								entry.globalIdNode.getChildNodes().item(0).setNodeValue(entry.globalId.toString());

								// send back entry with global id
								transformNode(node, new StreamResult(baos));
								sendBytes(baos.toByteArray());
								// Reusing the stream requires this reset; otherwise the stored
								// copy would start with the echoed one.
								baos.reset();

								// store entry without local id
								node.removeChild(entry.localIdNode);
								transformNode(node, new StreamResult(baos));
								IndexEntry ientry = server.writeEntry(userid, now, entry, false, baos.toByteArray(), true);
								entry.notifyConfirmed(server, now, ientry);
								processedEntries.add(entry.globalId); // remember to avoid sending it twice
							} else {
								// An id that is not in the index stores nothing here, but the
								// recipients below are still queued.
								IndexEntry ient = server.index.getEventById(entry.globalId); // get old entry
								if (ient != null) {
									// The owner replaces the stored entry; any other user only
									// changes their own participation status, and type -1 forces
									// that status to 2.
									if (ient.ownerId == userid.intValue()) { // owner is update it
										server.printDebug("update own " + entry.globalId);
										node.removeChild(entry.localIdNode);
										transformNode(node, new StreamResult(baos));
										server.writeEntry(userid, now, entry, true, baos.toByteArray(), false);
									} else { // foreign entry - just update status
										if (entry.type == -1) entry.status = new Integer(2);
										server.printDebug("update status " + entry.globalId + "-" + userid + "-" + entry.status);
										updateEntry(entry.globalId, userid, now, ient, entry.status, baos);
									}
								}
							}

							// Each participant other than the sender whose status is not 2 and
							// whose account is of type person gets the global id queued, so it
							// arrives through the message queue on that user's next sync.
							Iterator recipients = entry.accounts.values().iterator();
							while (recipients.hasNext()) {
								accountEntry = (EventAccount) recipients.next();
								if (accountEntry.accountId.intValue() != userid.intValue() && // dont send us back
								accountEntry.status.intValue() != 2 && // nor rejected
								accountEntry.getAccountType() == Account.TYPE_PERSON) {
									server.messageQueue.addMessage(accountEntry.accountId, entry.globalId);
								}
							}
						}
					}
				} // end if entry

				// Settings are accepted only when the caller is syncing their own account.
				if (node.getNodeName().equals("usersettings") && origUserId.intValue() == userid.intValue()) {
					Calendar beginTime = null;
					Calendar endTime = null;
					Vector workdays = null;
					Vector holidays = null;

					NodeList attrs = node.getChildNodes();
					for (int j = 0; j < attrs.getLength(); j++) {
						Node attr = attrs.item(j);
						if (attr.getNodeName().equals("settingssync")) {
							settingsSync = getLong(attr);
						}
						if (attr.getNodeName().equals("workdaybegin")) {
							beginTime = getTimeOfDay(attr);
						}
						if (attr.getNodeName().equals("workdayend")) {
							endTime = getTimeOfDay(attr);
						}
						// For example, "1,0,5" gives [1, 5], since values of zero or less are
						// dropped; a non-numeric token throws and ends in error 4.
						if (attr.getNodeName().equals("workdays")) {
							String days = getText(attr);
							StringTokenizer st = new StringTokenizer(days, ",");
							workdays = new Vector(st.countTokens());
							while (st.hasMoreTokens()) {
								int i = Integer.parseInt(st.nextToken());
								if (i > 0) workdays.add(new Integer(i));
							}
						}
						if (attr.getNodeName().equals("holidays")) {
							String days = getText(attr);
							StringTokenizer st = new StringTokenizer(days, ",");
							holidays = new Vector(st.countTokens());
							while (st.hasMoreTokens()) {
								holidays.add(st.nextToken());
							}
						}
					}

					// Settings are saved only when all four parts arrived, the account needs this
					// settingsSync stored, and the account lock is taken; the lock is released in
					// finally even if store fails.
					if (beginTime != null && endTime != null && workdays != null && holidays != null) {
						Account account = server.accounts.getAccount(origUserId);
						if (account.needSave(settingsSync) && ServerUtils.acquireAccountLock(server.calendarName) > 0) {
							account.setUserSettings(settingsSync, beginTime, endTime, workdays, holidays);
							try {
								server.accounts.store(server.calendarName); // write to file
							} finally {
								ServerUtils.releaseAccountLock(server.calendarName);
							}
							server.printDebug("Stored usersettings for user " + origUserId);
						}
					}
				}

			} // end processing received entries
		} // end if right to update

		// the main queue for most of the sync entries
		Iterator iter = server.index.getEventsAfter(userid, changed).iterator();
		IndexEntry ientry;
		Long eventId;
		while (iter.hasNext()) {
			ientry = (IndexEntry) iter.next();
			eventId = new Long(ientry.entryId); // global id

			// don't sent what we already sent
			if (!processedEntries.contains(eventId)) {
				sendEntry(ientry, userid, origUserId);
				processedEntries.add(eventId);
			}
		}

		// backup queue - used for adding rights or status updates - may be different set
		AbstractList messages = server.messageQueue.takeMessages(userid);
		if (messages != null) {
			Iterator msgiter = messages.iterator();
			while (msgiter.hasNext()) {
				Long globalid = (Long) msgiter.next();
				// don't sent twice or remove something we just sent
				if (!processedEntries.contains(globalid)) {
					// Queued ids whose event is no longer in the index are skipped.
					ientry = server.index.getEventById(globalid); // ignore missing
					if (ientry != null) {
						server.printDebug("send message " + globalid);
						sendBuffer(server.readEntry(ientry));
					}
				}
			}
		}

		Account account = server.accounts.getAccount(origUserId);
		// settingsSync stays 0 unless the client sent one, and the account decides from it whether
		// its stored settings are newer.
		if (account.needSync(settingsSync)) {
			sendString("<usersettings>\n");
			sendString(" <settingssync>" + account.getSettingsSync() + "</settingssync>\n");
			sendString(" <workdaybegin>" + timeFormat.format(account.getWorkdayBegin().getTime()) + "</workdaybegin>\n");
			sendString(" <workdayend>"   + timeFormat.format(account.getWorkdayEnd().getTime())   + "</workdayend>\n");
			sendString(" <workdays>"+ServerUtils.join(account.getWorkdays(), ",")+"</workdays>\n");
			sendString(" <holidays>"+ServerUtils.join(account.getHolidays(), ",")+"</holidays>\n");
			sendString("</usersettings>\n");
		}

		// update the sync point
		sendString("<action type=\"sync\">\n <synctime>" + nows + "</synctime>\n");
		sendString(" <version>1.1</version>\n");
		sendString(" <userid>" + userid + "</userid>\n");
		sendString(" <origuserid>" + origUserId + "</origuserid>\n");
		sendString(" <origright>" + right + "</origright>\n");

		if (totalsync != 0) sendString(" <totalsync/>\n");
		sendString("</action>\n");
	}

	// update event status and forward event to client
	private void updateEntry(Long globalId, Integer userId, Long now, IndexEntry entry, Integer newStatus, ByteArrayOutputStream baos)
		throws IOException, SAXException {
		// Reparses the stored XML, because the status change is made on the DOM and then written
		// back as a whole.
		Document document = server.parseXml(new InputSource(new StringReader(decode(server.readEntry(entry)))));
		NodeList listnodes = document.getChildNodes();
		Node node;
		CalendarEntry storedEntry;
		EventAccount accountEntry;
		for (int k = 0; k < listnodes.getLength(); k++) {
			node = listnodes.item(k);
			if (node.getNodeName().equals("entry")) {
				storedEntry = new CalendarEntry(this, server.accounts, userId, node);
				accountEntry = (EventAccount) storedEntry.accounts.get(userId);
				if (accountEntry != null) {
					// A changed status rewrites the stored entry; an unchanged one is only echoed
					// to the client as confirmation.
					if (accountEntry.status.intValue() != newStatus.intValue()) {
						accountEntry.setStatus(this, document, newStatus);
						transformNode(document, new StreamResult(baos));
						// write updated entry to file
						server.writeEntry(userId, now, storedEntry, false, baos.toByteArray(), false);
					} else {
						// notify client about confirmation
						transformNode(document, new StreamResult(baos));
						sendBytes(baos.toByteArray());
					}
				}
			}
		}
	}

	// send entry from index hash
	private void sendEntry(IndexEntry entry, Integer userid, Integer origUserId) throws IOException {
		int right = server.accounts.getRight(origUserId, userid);
		// For private entries (flags 2), callers without full right get only the id, owner, start,
		// end and access flag, not the stored content.
		if (entry.flags == 2 && right < Account.RIGHT_FULL) { // private entry - send time only
			server.printDebug("send entry (private) " + entry.entryId);
			java.util.Date date = new java.util.Date();
			sendString("<entry>\n");
			sendString(" <globalid>" + entry.entryId + "</globalid>\n");
			sendString(" <user>" + entry.ownerId + "</user>\n");
			date.setTime(entry.start);
			sendString(" <start>" + dateTimeFormat.format(date) + "</start>\n");
			date.setTime(entry.end);
			sendString(" <end>" + dateTimeFormat.format(date) + "</end>\n");
			sendString(" <access>" + entry.flags + "</access>\n");
			sendString("</entry>\n");
		} else {
			server.printDebug("send entry " + entry.entryId);
			// Otherwise the stored bytes are sent unchanged.
			sendBuffer(server.readEntry(entry)); // any problem should be noticed
		}
	}

	// read entries by ids which where computed on server side by clients query
	private void sendEntriesByGlobalId(Integer origUserId, Document document, NodeList listnodes)
		throws IOException {
		Integer userid;
		Node node;
		IndexEntry entry;
		for (int i = 0; i < listnodes.getLength(); i++) {
			node = listnodes.item(i);
			if (node.getNodeName().equals("globalid")) {
				Long globalId = getLongOrNull(node);
				if (globalId != null) {
					entry = server.index.getEventById(globalId);
					if (entry != null) {
						userid = new Integer(entry.ownerId);
						if (server.accounts.getRight(origUserId, userid) > Account.RIGHT_NONE) {
							sendEntry(entry, userid, origUserId);
						}
					}
				}
			}
		}
	}

	// read list of userids and usertypes
	private void sendUserList() throws IOException {
		// Id, name, optional email and type are written into each account element exactly as the
		// account returns them.
		Iterator userset = server.accounts.getUserList().values().iterator();
		while (userset.hasNext()) {
			Account account = (Account) userset.next();
			sendString("<account>\n");
			sendString(" <id>" + account.getId() + "</id>\n");
			sendString(" <name>" + account.getName() + "</name>\n");
			if (account.getEmail() != null && account.getEmail().length() > 0) {
				sendString(" <email>" + account.getEmail() + "</email>\n");
			}
			sendString(" <type>" + account.getType() + "</type>\n");
			sendString("</account>\n");
		}
	}

	// answer free/busy query
	private void sendEntriesInPeriod(Document document, NodeList listnodes) throws IOException {
		Vector userList = new Vector();
		ListIterator iter;
		Long startTime = null;
		Long endTime = null;

		Node node;
		for (int i = 0; i < listnodes.getLength(); i++) {
			node = listnodes.item(i);
			if (node.getNodeName().equals("id")) {
				// add users that should be sent back
				Integer integer = getInteger(node);
				if (integer != null) userList.add(integer);
			}
			if (node.getNodeName().equals("start")) startTime = getDateMillis(node);
			if (node.getNodeName().equals("end")) endTime = getDateMillis(node);
		}

		if (startTime != null && endTime != null) {
			IndexEntry ientry;
			ListIterator events;
			Integer userid;
			ArrayList eventList;

			for (iter = userList.listIterator(); iter.hasNext(); ) {
				userid = (Integer) iter.next();
				eventList = server.index.getEventsBetween(userid, startTime, endTime); // get list with entries
				for (events = eventList.listIterator(); events.hasNext(); ) {
					ientry = (IndexEntry) events.next();
					// send event with less information
					sendString("<entry>\n");
					sendString(" <globalid>" + ientry.entryId + "</globalid>\n");
					sendString(" <user>" + userid + "</user>\n");
					java.util.Date date = new java.util.Date();
					date.setTime(ientry.start);
					sendString(" <start>" + dateTimeFormat.format(date) + "</start>\n");
					date.setTime(ientry.end);
					sendString(" <end>" + dateTimeFormat.format(date) + "</end>\n");
					sendString("</entry>\n");
				}
			}
		}
	}

	// list workday and holidays for requested user
	private void sendUserSettings(Document document, NodeList listnodes) throws IOException {
		// Ids that are not numeric or that match no account are skipped without a reply.
		Vector userList = new Vector();

		Node node;
		for (int i = 0; i < listnodes.getLength(); i++) {
			node = listnodes.item(i);
			if (node.getNodeName().equals("id")) {
				// add users that should be sent back
				Integer integer = getInteger(node);
				if (integer != null) userList.add(integer);
			}
		}

		Account account;
		for (Iterator userset = userList.iterator(); userset.hasNext(); ) {
			Integer id = (Integer) userset.next();
			account = server.accounts.getAccount(id);
			if (account != null) {
				sendString("<usersettings>\n");
				sendString(" <user>" + id + "</user>\n");
				sendString(" <workdaybegin>" + timeFormat.format(account.getWorkdayBegin().getTime()) + "</workdaybegin>\n");
				sendString(" <workdayend>"   + timeFormat.format(account.getWorkdayEnd().getTime())   + "</workdayend>\n");
				sendString(" <workdays>"+ServerUtils.join(account.getWorkdays(), ",")+"</workdays>\n");
				sendString(" <holidays>"+ServerUtils.join(account.getHolidays(), ",")+"</holidays>\n");
				sendString("</usersettings>\n");
			}
		}
	}

	// list all rights fo given account
	private void sendRights(Integer id) throws IOException {
//  <right id="0" right="0"/>
		server.printDebug("Get rights for " + id);
		Account account = server.accounts.getAccount(id);
		sendString("<right id=\"0\" right=\"" + account.getDefaultRights() + "\"/>\n");
		Map rights = account.getRights();
		if (rights != null) {
			Map.Entry mapEntry;
			Iterator iterator = rights.entrySet().iterator();
			while (iterator.hasNext()) {
				mapEntry = (Map.Entry) iterator.next();
				if (((Integer)mapEntry.getValue()).intValue() > 0) {
					sendString("<right id=\"" + mapEntry.getKey() + "\" right=\"" + mapEntry.getValue() + "\"/>\n");
				}
			}
		}
	}

	// set new account rights (entry update in database)
	private void setRights(Integer id, NodeList listnodes) throws IOException {
//	<right id="0" right="0"/>
		server.printDebug("Set rights for " + id);

		// When the account lock cannot be taken, nothing is changed, error 4 is written and the
		// lock error is reported.
		if (ServerUtils.acquireAccountLock(server.calendarName) > 0) {
			Account account = server.accounts.getAccount(id);
			Node node;
			for (int i = 0; i < listnodes.getLength(); i++) {
				node = listnodes.item(i);
				if (node.getNodeName().equals("right")) {
					Integer user = null;
					Integer right = null;

					Element element = (Element) node;  // cast to element
					// read id
					String scalar = element.getAttribute("id");
					if (scalar != null) user = parseInteger(scalar);

					// read right
					scalar = element.getAttribute("right");
					if (scalar != null) right = parseInteger(scalar);

					if (user != null && right != null) account.setRights(user, right);
				}
			}

			try {
				server.accounts.store(server.calendarName); // write to file
			} finally {
				ServerUtils.releaseAccountLock(server.calendarName);
			}
		} else {
			sendString("<action><error>4</error></action>\n"); // failed
			server.reportError(this, null, false, ServerUtils.takeLastError()); // can not lock account file
		}
	}

	// set new password - check if user has rights for it is checked before
	private void changePassword(Integer origUserId, NodeList listnodes) throws IOException {
//	<newpass></newpass>
		server.printDebug("Change pass for " + origUserId);
		String password = null;

		Node node;
		for (int i = 0; i < listnodes.getLength(); i++) {
			node = listnodes.item(i);
			if (node.getNodeName().equals("newpass")) password = getText(node);
		}

		if (password != null) {
			if (ServerUtils.acquireAccountLock(server.calendarName) > 0) {
				Account account = server.accounts.getAccount(origUserId);
				account.setPasswordHash(password);
				try {
					server.accounts.store(server.calendarName); // write to file
				} finally {
					ServerUtils.releaseAccountLock(server.calendarName);
				}
			} else {
				sendString("<action><error>4</error></action>\n"); // failed
				server.reportError(this, null, false, ServerUtils.takeLastError()); // can not lock account file
			}
		}
	}

	// insert new tag with string value
	protected static Node insertElement(Document document, Node parent, Node next, String tag, String value) {
		Node node = document.createElement(tag);
		node.appendChild(document.createTextNode(value));
		// If next is null, insertBefore appends the node at the end of parent.
		return parent.insertBefore(node, next);
	}

	// get text value of node
	protected static String getText(Node node) {
		// Only the first child is read; with no children the result is an empty string, which the
		// parse helpers turn into their defaults.
		Node text = node.getFirstChild();
		if (text != null) return text.getNodeValue();
		return "";
	}

	// get long value from text node
	protected static long getLong(Node node) {
		long value = 0;
		try { value = Long.parseLong(getText(node)); } catch (NumberFormatException unavailable) {}
		return value;
	}

	// get long value from text node or return null - to avoid clearing during update
	protected static Long getLongOrNull(Node node) {
		try { return new Long(getText(node)); } catch (NumberFormatException unavailable) {}
		return null;
	}

	// get integer value from text node
	protected static int getInt(Node node) {
		int value = 0;
		try { value = Integer.parseInt(getText(node)); } catch (NumberFormatException unavailable) {}
		return value;
	}

	// get integer object or null
	protected static Integer getInteger(Node node) {
		return parseInteger(getText(node));
	}

	// parse integer object or null
	protected static Integer parseInteger(String value) {
		// A null or non-numeric string gives null instead of an exception.
		try { return new Integer(value); } catch (NumberFormatException unavailable) {}
		return null;
	}

	// get floating value from text node
	protected static double getDouble(Node node) {
		// Failure gives 0, which fails the version check in handleRequest.
		try { return Double.parseDouble(getText(node)); } catch (NumberFormatException unavailable) {}
		return 0;
	}

	// parse date-time string from text node
	protected Long getDateTimeMillis(Node node) {
		return parseMillis(node, dateTimeFormat);
	}

	// parse date string from text node
	protected Long getDateMillis(Node node) {
		return parseMillis(node, dateFormat);
	}

	// get Date object from text node
	protected Date getDateValue(Node node) {
		try { return dateFormat.parse(getText(node)); } catch (ParseException unavailable) {}
		return null;
	}

	// parse time string from text node
	protected Calendar getTimeOfDay(Node node) {
		Calendar time = new GregorianCalendar();
		try { time.setTime(dateTimeFormat.parse("1970-01-01 " + getText(node))); } catch (ParseException e) {}
		return time;
	}

	// parse date string
	protected Long parseMillis(Node node, SimpleDateFormat format) {
		try {
			Date date = format.parse(getText(node));
			return new Long(date.getTime());
		} catch (ParseException unavailable) {}
		return new Long(0);
	}

	// send string, convert from unicode to ANSI
	private void sendString(String string) throws IOException {
		sendBytes(CalendarServer.toIsoBytes(string));
	}

	// send string content of byte buffer
	private void sendBuffer(ByteBuffer bbuf) throws IOException {
		sendBytes(bbuf.array());
	}

	// send non unicode string
	private void sendBytes(byte[] bytes) throws IOException {
		int total = 0;
		int len;

		if (bytes.length > buffer.remaining()) {
			while (bytes.length > total) {
				len = bytes.length - total;
				if (len > buffer.remaining()) len = buffer.remaining();
				buffer.put(bytes, total, len);
				total += len;
				buffer.flip();
				while (buffer.limit() - buffer.position() > 0) {
					channel.write(buffer);
					if (buffer.limit() - buffer.position() > 0) {
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {};
					}
				}
				buffer.clear();
			}
		} else {
			buffer.put(bytes);
		}
	}

	protected String decode(ByteBuffer byteBuffer) throws CharacterCodingException {
		// The convenience decode resets the decoder, consumes the buffer from position to limit
		// and throws on malformed input.
		return decoder.decode(byteBuffer).toString();
	}

	// check whether the peer address belongs to one of the local network interfaces
	private boolean isLocalClient() throws SocketException {
		InetAddress peer = channel.socket().getInetAddress();
		NetworkInterface netIF;
		InetAddress nifAddress;
    Enumeration netIFenum = NetworkInterface.getNetworkInterfaces();

    while (netIFenum.hasMoreElements()) {
			netIF = (NetworkInterface) netIFenum.nextElement();
			Enumeration addressEnum = netIF.getInetAddresses();
			while (addressEnum.hasMoreElements()) {
				nifAddress = (InetAddress) addressEnum.nextElement();
				if (nifAddress.equals(peer)) return true;
			}
    }

    return false;
	}
} // end ConnectionWorker
