package com.pelvaro.cpbm.api.model;

import com.galvedex.model.Event;

import java.util.List;

/**
 * One page of a listing of events: the events, how many match in all, how many are newer than the
 * first event of the previous listing, and the uuids of the first and last event, which the next
 * listing passes back as its start marker and marker.
 */
public class EventWrapper {

	private List<Event> events;

	/**
	 * The number of matches across all pages, not the size of events.
	 */
	private int count;

	private int newEvents;

	/**
	 * Uuid of this page's first event. The next listing passes it back to count newer events.
	 */
	private String startMarker;

	/**
	 * Uuid of this page's last event, where the next page starts.
	 */
	private String marker;

	public List<Event> getEvents() {
		return events;
	}

	public void setEvents(List<Event> events) {
		this.events = events;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setNewEvents(int newEvents) {
		this.newEvents = newEvents;
	}

	public void setStartMarker(String startMarker) {
		this.startMarker = startMarker;
	}

	public void setMarker(String marker) {
		this.marker = marker;
	}
}
