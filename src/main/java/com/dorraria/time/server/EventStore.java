package com.dorraria.time.server;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;

/**
	Wrapper class around in-memory index objects for active
	events and appointments. Abstracts the details of the storage,
	lookup and updates.
*/
class EventStore implements Serializable {

	private Hashtable indexes = new Hashtable();
	private Hashtable events = new Hashtable();

	// Constructor
	protected EventStore(CalendarServer server) {
	}

	// Adds an event to the index
	protected IndexEntry addEvent(Integer userId, Long timestamp,
									CalendarEntry eventEntry,
									long startIndex, int byteLength) {

		// Create and add event to user's event index
		IndexEntry indexEntry = new IndexEntry(userId,
			eventEntry.globalId, startIndex, byteLength, timestamp,
			eventEntry.start, eventEntry.end, eventEntry.access);
		EventIndex eventIndex = indexFor(userId);

		// Update index tree maps
		synchronized (eventIndex) {

			// Full time index always gets update
			addToIndex(eventIndex.byTime, timestamp, indexEntry);

			// Time by start/end index gets update if event is shown on wall
			if (eventEntry.isVisibleAt(4))
				addToIndex(eventIndex.byStart, eventEntry.start, indexEntry);
			if (eventEntry.isVisibleAt(4))
				addToIndex(eventIndex.byEnd, eventEntry.end, indexEntry);
		}

		// Add event to event store and return event index entry
		events.put(eventEntry.globalId, indexEntry);

		// Index recurrence data
		indexOccurrences(eventIndex, userId, 4, eventEntry);
		return indexEntry;
	}

	// Returns the user's index, created on first use. One index per user, even when two
	// threads add the user's first events at once.
	private EventIndex indexFor(Integer userId) {
		synchronized (indexes) {
			EventIndex eventIndex = (EventIndex)indexes.get(userId);
			if (eventIndex == null) {
				eventIndex = new EventIndex();
				indexes.put(userId, eventIndex);
			}
			return eventIndex;
		}
	}

	// Updates existing event in index. This method fixes up the event indexes
	// to reflect updates made to an event. The user ID indicated is the
	// recipient of the message and can be either the owner or another
	// account that has been added to the event
	protected void updateEvent(Integer userId, Long timestamp,
								CalendarEntry eventEntry,
								IndexEntry indexEntry) {
		updateEvent(userId, timestamp, eventEntry, indexEntry, 4);
	}

	protected void updateEvent(Integer userId, Long timestamp,
								CalendarEntry eventEntry,
								IndexEntry indexEntry, int detailLevel) {

		// Obtain appointment index
		EventIndex eventIndex = indexFor(userId);

		// Update index tree maps
		synchronized (eventIndex) {

			// Replace old modify time with new one
			removeFromIndex(eventIndex.byTime, indexEntry.modified, indexEntry);
			addToIndex(eventIndex.byTime, timestamp, indexEntry);

			// Replace old start time with new one if event is shown
			removeFromIndex(eventIndex.byStart, indexEntry.start, indexEntry);
			if (eventEntry.isVisibleAt(detailLevel))
				addToIndex(eventIndex.byStart, eventEntry.start, indexEntry);

			// Replace old end time with new one if event is shown
			removeFromIndex(eventIndex.byEnd, indexEntry.end, indexEntry);
			if (eventEntry.isVisibleAt(detailLevel))
				addToIndex(eventIndex.byEnd, eventEntry.end, indexEntry);
		}

		// Index recurrence data
		indexOccurrences(eventIndex, userId, detailLevel, eventEntry);
	}

	// Removes the event from an account's index
	protected void removeEvent(Integer userId, CalendarEntry eventEntry,
									IndexEntry indexEntry) {
		EventIndex eventIndex = (EventIndex)indexes.get(userId);

		// Verify that account exists
		if (eventIndex == null)
			return;

		// Remove event data from index
		synchronized (eventIndex) {

			// Remove modify, start and end times
			removeFromIndex(eventIndex.byTime, indexEntry.modified, indexEntry);
			removeFromIndex(eventIndex.byStart, indexEntry.start, indexEntry);
			removeFromIndex(eventIndex.byEnd, indexEntry.end, indexEntry);
		}

		// Index recurrence data if necessary
		indexOccurrences(eventIndex, userId, 2, eventEntry);
	}

	// Retrieves event index entry by global ID
	protected IndexEntry getEventById(Long globalId) {
		return (IndexEntry)events.get(globalId);
	}

	// Retrieves list of events for a user that have been changed after
	// the given timestamp (not equal to)
	protected ArrayList getEventsAfter(Integer userId, Long timestamp) {
		ArrayList list = new ArrayList();

		EventIndex eventIndex = (EventIndex)indexes.get(userId);

		// If the index doesn't exist, return empty list
		if (eventIndex == null)
			return list;

		// Collect entries changed after the timestamp
		Long time = new Long(timestamp.longValue() + 1L);
		synchronized (eventIndex) {
			Collection events = eventIndex.byTime.tailMap(time).values();
			Iterator eventIterator = events.iterator();
			while (eventIterator.hasNext()) {
				ArrayList entries = (ArrayList)eventIterator.next();
				list.addAll(entries);
			}
		}

		return list;
	}

	// Retrieves list of events for a user that start or end between two
	// timestamps (from inclusive, until exclusive)
	protected ArrayList getEventsBetween(Integer userId, Long from,
											Long until) {

		ArrayList list = new ArrayList();

		EventIndex eventIndex = (EventIndex)indexes.get(userId);

		// If the index doesn't exist, return empty list
		if (eventIndex == null)
			return list;

		// Retrieve list of events within specified time range
		synchronized (eventIndex) {

			// First scan events with start dates in range
			Collection events = eventIndex.byStart.subMap(from, until).values();
			Iterator eventIterator = events.iterator();
			while (eventIterator.hasNext()) {
				ArrayList entries = (ArrayList)eventIterator.next();
				list.addAll(entries);
			}

			// Next scan events with end dates in range (and add to list)
			events = eventIndex.byEnd.subMap(from, until).values();
			eventIterator = events.iterator();
			while (eventIterator.hasNext()) {
				ArrayList entries = (ArrayList)eventIterator.next();

				// Avoid duplicates (check if item is in list already)
				Iterator listIterator = entries.iterator();
				while (listIterator.hasNext()) {
					IndexEntry entry = (IndexEntry)listIterator.next();
					if (!list.contains(entry))
						list.add(entry);
				}
			}
		}

		return list;
	}

	// Removes index entry from a particular index
	private static void removeFromIndex(TreeMap index, long time,
											IndexEntry indexEntry) {

		// Get bucket list for time
		ArrayList list = (ArrayList)index.get(new Long(time));
		if (list != null)
			list.remove(indexEntry);
	}

	// Adds index entry to a particular index
	private static void addToIndex(TreeMap index, Long time,
									IndexEntry indexEntry) {

		// Get bucket list for time
		ArrayList list = (ArrayList)index.get(time);

		// If list doesn't exist, create it
		if (list == null) {
			list = new ArrayList();
			index.put(time, list);
		}

		list.add(indexEntry);
	}

	// Indexes occurrences of recurring events, from the event start up to
	// the end of the index window, the end date or the end count
	private void indexOccurrences(EventIndex eventIndex, Integer userId,
									int detailLevel,
									CalendarEntry eventEntry) {
		indexOccurrences(eventIndex, userId, detailLevel, eventEntry, false);
	}

	private void indexOccurrences(EventIndex eventIndex, Integer userId,
									int detailLevel,
									CalendarEntry eventEntry,
									boolean refreshParent) {

		// Remove the occurrences of a recurring parent first
		if (eventEntry.parent != null && eventEntry.parent.recurringType > 0)
			indexOccurrences(eventIndex, userId, detailLevel,
				eventEntry.parent, true);

		// First check if this event is valid for index generation
		if (!(refreshParent ||
				(eventEntry.recurringType > 0 &&
				 eventEntry.type == 1 &&
				 eventEntry.display != 2 &&
				 detailLevel >= 3)))
			return;

		// Maximum number of occurrences when no end count is given
		int maxOccurrences = 999999;

		// Determine end date of event recurrence
		Calendar lastDate = new GregorianCalendar();
		lastDate.add(Calendar.DATE, (int)CalendarServer.getIndexEnd());

		// If event has end counter or end date, override last date window
		if (eventEntry.occurEndCount > 0)
			maxOccurrences = eventEntry.occurEndCount - 1;
		if (eventEntry.occurEndDate != null)
			lastDate.setTime(eventEntry.occurEndDate);

		// Variables used to track position and control stuff
		int occurrences = 0;
		int weekCounter = 0;
		Calendar nextDate = null;

		// Determine length of event
		Calendar calendar = new GregorianCalendar();
		calendar.setTimeInMillis(eventEntry.start.longValue());
		long timeLength = (eventEntry.end.longValue() -
			eventEntry.start.longValue());

		// For weekly events, start with the first listed day after the
		// start day
		if (eventEntry.occurDays != null && eventEntry.recurringType == 2) {
			for (; weekCounter < eventEntry.occurDays.size(); weekCounter++) {
				Integer day = (Integer)eventEntry.occurDays.get(weekCounter);
				if (getDayOfWeek(calendar) < day.intValue())
					break;
			}
			if (weekCounter == eventEntry.occurDays.size())
				weekCounter = 0;
		}

		// Iterate over events we plan to add to the index
		while (occurrences < maxOccurrences &&
				calendar.before(lastDate)) {

			// Generate next occurrence
			switch (eventEntry.recurringType) {

				// Every N days
				case 1:
					nextDate = calendar;
					nextDate.add(Calendar.DATE, eventEntry.occurEvery);
					break;
					
				// Every N weeks on day(s)
				case 2:
					int wday = ((Integer)eventEntry.occurDays.get(
						weekCounter)).intValue();

					// Recurrence within week, or move on N weeks
					nextDate = calendar;
					if (wday > getDayOfWeek(calendar))
						nextDate.add(Calendar.DATE, wday - getDayOfWeek(nextDate));
					else {
						nextDate.add(Calendar.DATE, eventEntry.occurEvery * 7 -
							getDayOfWeek(nextDate) + wday);
					}

					weekCounter++;
					if (weekCounter == eventEntry.occurDays.size())
						weekCounter = 0;
					break;
				
				// Monthly occurrences
				case 3:

					// Get day of month for occurrence
					int mday = ((Integer)eventEntry.occurDays.get(
						0)).intValue();

					nextDate = calendar;

					// Date-specific
					if (eventEntry.occurDayNumber == 0) {
						nextDate.add(Calendar.MONTH, eventEntry.occurEvery);
						if (nextDate.get(Calendar.DATE) != mday)
							nextDate.set(Calendar.DATE, mday);
						break;
					}

					// Day-of-week occurrence in month
					nextDate.add(Calendar.MONTH, eventEntry.occurEvery);
					nextDate.set(Calendar.DATE, 1);

					// Set to first matching day of week
					if (getDayOfWeek(nextDate) <= mday)
						nextDate.add(Calendar.DATE, mday - getDayOfWeek(
							nextDate));
					else
						nextDate.add(Calendar.DATE, 7 -
							getDayOfWeek(nextDate) + mday);

					// Set to appropriate week of month
					int monthNumber = nextDate.get(Calendar.MONTH);
					int monthOccurrence = 1;
					while ((monthOccurrence < eventEntry.occurDayNumber ||
							eventEntry.occurDayNumber < 0) &&
							nextDate.get(Calendar.MONTH) == monthNumber) {
						nextDate.add(Calendar.DATE, 7);
						monthOccurrence++;
					}

					// Go back one week if necessary
					if (nextDate.get(Calendar.MONTH) != monthNumber)
						nextDate.add(Calendar.DATE, -7);
					break;

				// Yearly occurrences: Add N years
				case 4:
					nextDate = calendar;
					nextDate.add(Calendar.YEAR, eventEntry.occurEvery);
					break;
			}

			// Set calendar and update occurrence counter
			calendar = nextDate;
			occurrences++;

			// Add occurrence to index if calendar is inside window
			if (calendar.before(lastDate)) {
				long start = calendar.getTimeInMillis();
				long end = start + timeLength;

				// Determine if occurrence is in window
				if (refreshParent) {

					// Force removal of occurrences from index
					IndexEntry indexEntry = getEventById(eventEntry.globalId);

					// Remove old occurrence from index
					synchronized (eventIndex) {
						removeFromIndex(eventIndex.byStart, start, indexEntry);
						removeFromIndex(eventIndex.byEnd, end, indexEntry);
					}
				}

				// Add new occurrence if inside index window
				else if (CalendarServer.isAfterIndexStart(end) &&
						CalendarServer.isBeforeIndexEnd(start)) {

					// Do not duplicate entries if event from other account
					IndexEntry indexEntry = null;
					Long startLong = new Long(start);
					if (userId.intValue() != eventEntry.userId.intValue()) {
						EventIndex otherEventIndex = (EventIndex)
							indexes.get(eventEntry.userId);

						// Look for the owner's entry for this occurrence
						ArrayList entries = (ArrayList)otherEventIndex.
							byStart.get(startLong);
						if (entries != null) {

							// Search entries for parent id
							Iterator iterator = entries.iterator();
							while (iterator.hasNext()) {
								IndexEntry entry = (IndexEntry)iterator.next();

								// If we find parent event, use its entry
								// and break out of loop
								if (entry.entryId ==
										eventEntry.globalId.longValue()) {
									indexEntry = entry;
									break;
								}
							}
						}
					}

					// Create mock entry for self-generated occurrences
					else
						indexEntry = new IndexEntry(
							eventEntry.userId, eventEntry.globalId,
							-1L, -1, -1L, start, end, -1);

					// Add occurrence to index if entry present
					if (indexEntry != null) {
						synchronized (eventIndex) {
							addToIndex(eventIndex.byStart, startLong, indexEntry);
							addToIndex(eventIndex.byEnd, new Long(end), indexEntry);
						}
					}
				}
			}
		}
	}

	// Utility method for occurrence indexer
	private static int getDayOfWeek(Calendar calendar) {
		int iWday = calendar.get(Calendar.DAY_OF_WEEK);

		// Convert Sunday from 1 to 0
		iWday--;

		// Convert Sunday from 0 to 7
		if (iWday == 0)
			iWday = 7;

		return iWday;
	}
}
