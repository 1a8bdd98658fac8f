package com.dorraria.time.server;

import com.dorraria.time.common.Account;
import com.dorraria.time.common.Accounts;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
	Represents an account associated with a calendar event
*/
class EventAccount {

	protected Integer accountId = null;
	protected Integer status = new Integer(0);

	protected Node accountNode = null;
	protected Node statusNode = null;
	protected Node idNode = null;

	private Account account;

	// Constructor: loads account data from the event's account node
	protected EventAccount(Accounts accounts, Node accountNode) {
		this.accountNode = accountNode;

		// Iterate through account data and load it
		NodeList list = accountNode.getChildNodes();
		for (int index = 0; index < list.getLength(); index++) {
			Node node = list.item(index);

			// Account ID
			if (node.getNodeName().equals("id")) {
				accountId = ConnectionWorker.getInteger(node);
				idNode = node;
			}

			// Status
			if (node.getNodeName().equals("status")) {
				status = ConnectionWorker.getInteger(node);
				statusNode = node;
			}

		}

		if (accountId != null) {
			account = accounts.getAccount(accountId);
			if (account == null) {
				accountId = null;
			}				
		}
		
	}

	// Determines whether the account is present in the system or not
	protected boolean hasAccount() {
		return accountId != null;
	}
	
	protected int getAccountType() {
		return account.getType();
	}

	// Adds/sets status node to the given status
	protected void setStatus(ConnectionWorker worker, Document document,
								Integer status) {

		// Add/update status node
		if (statusNode != null)
			statusNode.getChildNodes().item(0).setNodeValue(status.toString());
		else
			statusNode = ConnectionWorker.insertElement(document, accountNode,
				idNode, "status", status.toString());

		// Store new status
		this.status = status;
	}
}
