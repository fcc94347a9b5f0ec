package com.galvedex.model;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The result of a report: its title, the parameters it ran with, its data (JSON for charts),
 * attributes such as the number of records, and the file the records were written to. Not
 * stored.
 */
public class Report {

	private String title;

	/**
	 * Values may be of any type, whereas attributes hold only strings. Both maps start empty,
	 * never null, and the getters return them live.
	 */
	private Map<String, Object> params = new HashMap<String, Object>();

	private Map<String, String> attributes = new HashMap<String, String>();

	/**
	 * A single string holding chart data as JSON.
	 */
	private String data;

	private File reportFile;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	public void setParams(Map<String, Object> params) {
		this.params = params;
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}

	public void setAttributes(Map<String, String> attributes) {
		this.attributes = attributes;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public File getReportFile() {
		return reportFile;
	}

	public void setReportFile(File reportFile) {
		this.reportFile = reportFile;
	}
}
