package com.dorraria.time.server;

import com.dorraria.time.common.Account;
import com.dorraria.time.common.Accounts;

import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
	Wrapper class around calendar event DOM nodes.
*/
class CalendarEntry {

	// Variables for calendar entry
	Node globalIdNode = null;
	Node localIdNode = null;
	Long globalId = null;
	Integer userId = null;
	Long start = null;
	Long end = null;
	int type = 0;
	int display = 0;
	int access = 0;

	// Recurring event data
	int recurringType = 0;
	int occurEvery = 0;
	int occurDayNumber = 0;
	int occurEndCount = 0;
	ArrayList occurDays = null;
	Date occurEndDate = null;

	// Event parent (null if not child)
	CalendarEntry parent = null;

	// Event accounts
	Map accounts = new HashMap();

	// Status of the affected user in this event
	Integer status = new Integer(0);

	// Status given to joint accounts by updateStatus
	private static Integer defaultStatus = null;

	// Constructor
	protected CalendarEntry(ConnectionWorker worker, Accounts accountList,
								Integer affectedUserId, Node entryNode) {

		// Initialize default status reference static
		if (defaultStatus == null)
			defaultStatus = new Integer(4);

		// Set the affected user ID for this entry
		userId = affectedUserId;

		// Load entry data
		NodeList list = entryNode.getChildNodes();
		for (int index = 0; index < list.getLength(); index++) {
			Node node = list.item(index);

			// Global ID
			if (node.getNodeName().equals("globalid")) {
				globalId = worker.getLongOrNull(node);
				globalIdNode = node;
			}

			// Local ID
			if (node.getNodeName().equals("localid")) {
				worker.getLong(node);
				localIdNode = node;
			}

			// User ID
			if (node.getNodeName().equals("user")) {
				userId = worker.getInteger(node);
				if (affectedUserId == null)
					affectedUserId = userId;
			}

			// Changed timestamp
			if (node.getNodeName().equals("changed")) {
				worker.getLongOrNull(node);
			}

			// Dirty flag
			if (node.getNodeName().equals("dirty")) {
				entryNode.removeChild(node);
				index--; // the live list shrinks: read the next node at this index
			}

			// Start date/time
			if (node.getNodeName().equals("start")) {
				start = worker.getDateTimeMillis(node);
			}

			// End date/time
			if (node.getNodeName().equals("end")) {
				end = worker.getDateTimeMillis(node);
			}

			// Event type
			if (node.getNodeName().equals("type")) {
				type = worker.getInt(node);
			}

			// Event display type
			if (node.getNodeName().equals("display")) {
				display = worker.getInt(node);
			}

			// Event access mode
			if (node.getNodeName().equals("access")) {
				access = worker.getInt(node);
			}

			// Event recurring data
			if (node.getNodeName().equals("recurringtype")) {
				recurringType = worker.getInt(node);
			}

			if (node.getNodeName().equals("occurevery")) {
				occurEvery = worker.getInt(node);
			}

			if (node.getNodeName().equals("occurdaynumber")) {
				occurDayNumber = worker.getInt(node);
			}

			if (node.getNodeName().equals("occurendcount")) {
				occurEndCount = worker.getInt(node);
			}

			if (node.getNodeName().equals("occurenddate")) {
				occurEndDate = worker.getDateValue(node);
			}

			if (node.getNodeName().equals("occurdays")) {
				occurDays = new ArrayList();
				StringTokenizer tokens = new StringTokenizer(
					worker.getText(node), ",");
				while (tokens.hasMoreTokens()) {
					try {
						Integer wday = new Integer(
							Integer.parseInt(tokens.nextToken()));
						occurDays.add(wday);
					}
					catch (Exception e) {
						// Ignore incorrect data
					}
				}
			}

			// Event accounts
			if (node.getNodeName().equals("account")) {
				EventAccount eventAccount = new EventAccount(
					accountList, node);
				if (eventAccount.hasAccount()) {
					accounts.put(eventAccount.accountId, eventAccount);
					if (eventAccount.accountId.intValue() ==
							affectedUserId.intValue())
						status = eventAccount.status;
				}
			}
		}
	}

	// Loads an event from the event store by global ID
	protected static CalendarEntry load(CalendarServer server, Long globalId) {
		CalendarEntry eventEntry = null;
		try {

			// Look up event and retrieve XML
			IndexEntry indexEntry = server.index.getEventById(globalId);
			if (indexEntry != null) {

				// Read event data and parse XML
				ByteBuffer byteBuffer = server.readEntry(indexEntry);
				String xmlString = server.charset.newDecoder().
					decode(byteBuffer).toString();
				InputSource source = new InputSource(
					new StringReader(xmlString));
				Document document = server.parseXml(source);

				// Process event and create CalendarEntry object
				NodeList list = document.getChildNodes();
				for (int index = 0; index < list.getLength(); index++) {
					Node node = list.item(index);

					// Find entry and process it
					if (node.getNodeName().equals("entry")) {
						eventEntry = new CalendarEntry(
							new ConnectionWorker(server), server.accounts,
							new Integer(indexEntry.ownerId), node);
					}
				}
			}
		}
		catch (IOException e) {
		}
		catch (SAXException e) {
		}

		return eventEntry;
	}

	// Utility method that determines whether an event is complete
	protected boolean isComplete() {
		return (globalId != null &&
			start != null &&
			end != null);
	}

	// Utility method that determines whether an event is to be shown on
	// calendar wall
	protected boolean isVisibleAt(int detailLevel) {
		return (type == 1 &&
			display != 2 &&
			detailLevel >= 3 &&
			CalendarServer.isAfterIndexStart(end.longValue()) &&
			CalendarServer.isBeforeIndexEnd(start.longValue()));
	}

	// Utility method for sending messages to other accounts when event is
	// saved
	protected void notifyAccounts(CalendarServer server, Long timestamp,
										IndexEntry ownerEntry) {

		Vector idList = new Vector();

		// Send event notification to all current accounts
		Iterator accountIterator = accounts.values().iterator();
		while (accountIterator.hasNext()) {
			EventAccount eventAccount = (EventAccount)accountIterator.next();

			// Keep track of accounts getting this event, for later comparison to
			// parent if this is a child object
			idList.add(eventAccount.accountId);

			// Don't send notifications to owner or user rejecting event
			if (eventAccount.accountId.intValue() != userId.intValue() &&
					eventAccount.status.intValue() != 2)

				// Send notification to created/current accounts
				server.index.updateEvent(
					eventAccount.accountId, timestamp, this, ownerEntry,
					eventAccount.status.intValue());
		}

		// If parent is present, send notifications to removed accounts
		if (parent != null) {
			Iterator parentIterator = parent.accounts.values().iterator();
			while (parentIterator.hasNext()) {
				EventAccount eventAccount = (EventAccount)parentIterator.next();

				// Make sure we're not sending update to user and that account
				// has not remained in event
				if (eventAccount.accountId.intValue() != userId.intValue() &&
					eventAccount.status.intValue() != 2 &&
						!idList.contains(eventAccount.accountId)) {

					// Remove event from recipients of updates
					server.index.removeEvent(
						eventAccount.accountId, this, ownerEntry);

					// Send message to tell event to be removed from calendar
					server.messageQueue.addMessage(
						eventAccount.accountId, globalId);
				}
			}
		}
	}

	// Sets the default status on joint accounts other than the owner
	protected void updateStatus(ConnectionWorker worker, Document document) {
		Iterator accountIterator = accounts.values().iterator();
		while (accountIterator.hasNext()) {
			EventAccount eventAccount =
				(EventAccount)accountIterator.next();

			// Skip user rejecting event
			if (eventAccount.accountId.intValue() != userId.intValue() &&
					eventAccount.getAccountType() == Account.TYPE_RESOURCE &&
						eventAccount.status.intValue() != 2)
				eventAccount.setStatus(worker, document, defaultStatus);
		}
	}

	// Sends event updates to the joint accounts of the event
	protected void notifyConfirmed(CalendarServer server, Long timestamp,
									IndexEntry ownerEntry) {

		// Send updates for event to non-rejected joint accounts
		Iterator accountIterator = accounts.values().iterator();
		while (accountIterator.hasNext()) {
			EventAccount eventAccount = (EventAccount)accountIterator.next();

			// Don't send notifications to owner/rejected users or
			// non-joint accounts
			if (eventAccount.accountId.intValue() != userId.intValue() &&
					eventAccount.getAccountType() == Account.TYPE_RESOURCE &&
					eventAccount.status.intValue() != 2)
				server.index.updateEvent(
					eventAccount.accountId, timestamp, this, ownerEntry,
					eventAccount.status.intValue());
		}
	}
}
