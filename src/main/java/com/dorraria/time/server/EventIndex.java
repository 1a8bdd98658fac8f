package com.dorraria.time.server;

import java.io.Serializable;
import java.util.TreeMap;

/**
	Collection of index maps for a user's entries
*/
class EventIndex implements Serializable {
	protected TreeMap byTime = new TreeMap();
	protected TreeMap byStart = new TreeMap();
	protected TreeMap byEnd = new TreeMap();

	protected EventIndex() {
	}
}
