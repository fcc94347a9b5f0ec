package com.galvedex.event;

import com.galvedex.model.User;
import com.galvedex.utils.URL;

import java.io.File;

/**
 * Published to mail a report: either to a user, with the report's title and its address on the
 * portal, or to a list of addresses, with its title and the report as a file. The address is kept
 * as text, as the payload is serialized onto the event queue.
 */
public class SendReport implements EventPayload {

	private static final long serialVersionUID = 1L;

	private User user;
	private String[] to;
	private String[] cc;
	private String title;
	private String url;
	private File file;

	/**
	 * This form leaves to and file null, so getTo returns null for it.
	 */
	public SendReport(User user, String[] cc, String title, URL url) {
		this.user = user;
		this.cc = cc;
		this.title = title;
		this.url = url == null ? null : url.toString();
	}

	/**
	 * This form leaves user and url null. A File serializes only its path, so the file must still
	 * exist where the receiver reads it.
	 */
	public SendReport(String[] to, String[] cc, String title, File file) {
		this.to = to;
		this.cc = cc;
		this.title = title;
		this.file = file;
	}

	public User getUser() {
		return user;
	}

	public String[] getTo() {
		return to;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	public File getFile() {
		return file;
	}
}
