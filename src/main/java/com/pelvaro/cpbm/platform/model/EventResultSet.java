package com.pelvaro.cpbm.platform.model;

import java.util.ArrayList;
import java.util.List;

import com.galvedex.model.Event;

/**
 * One batch of events from a connector's event collector, with the marker to resume the next batch
 * from.
 */
public class EventResultSet {

	/**
	 * Starts as an empty list, so a set with no events gives an empty list. The constructor and
	 * setter store the given list as is, including null.
	 */
	private List<Event> events = new ArrayList<Event>();

	private String lastMarker;

	public EventResultSet() {
	}

	/**
	 * The list is kept by reference, not copied.
	 */
	public EventResultSet(List<Event> events, String lastMarker) {
		this.events = events;
		this.lastMarker = lastMarker;
	}

	public List<Event> getEvents() {
		return events;
	}

	public void setEvents(List<Event> events) {
		this.events = events;
	}

	public String getLastMarker() {
		return lastMarker;
	}

	public void setLastMarker(String lastMarker) {
		this.lastMarker = lastMarker;
	}
}
