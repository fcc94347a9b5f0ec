/*
 * Carries one stream run's state: the StreamConfiguration it was created with, a property map that
 * a Stream's initialize writes and whose entries getData reads and updates between calls, and a
 * complete flag that getData sets once nothing remains.
 */
package com.pelvaro.cpbm.billing.export.model;

import java.util.HashMap;
import java.util.Map;

public class StreamConfigurationInstance {

	/**
	 * Each getData call stores the code of the channel its batch came from under this key.
	 */
	public static final String FOLDER_NAME_KEY = "FOLDER_NAME_KEY";

	private StreamConfiguration streamConfiguration;

	private Map<String, Object> streamProperties = new HashMap<String, Object>();

	private boolean complete = false;

	public StreamConfigurationInstance(StreamConfiguration streamConfiguration) {
		this.streamConfiguration = streamConfiguration;
	}

	public void addStreamProperty(String key, Object value) {
		streamProperties.put(key, value);
	}

	public Object getStreamProperty(String key) {
		return streamProperties.get(key);
	}

	public boolean isComplete() {
		return complete;
	}

	public void setComplete(boolean complete) {
		this.complete = complete;
	}

	public StreamConfiguration getStreamConfiguration() {
		return streamConfiguration;
	}

}
