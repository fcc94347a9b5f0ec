package com.pelvaro.cpbm.billing.export.model;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is an instance of the streamConfiguration. Holds an instance of stream configuration and properties of an stream.
 * 
 */
public class StreamConfigurationInstance {

	private StreamConfiguration streamConfiguration;
	/**
	 * A free-form property bag for one run of the stream; a key added again replaces the earlier
	 * value.
	 */
	private Map<String, Object> streamProperties = new HashMap<String, Object>();
	/**
	 * Starts as false and changes only through setComplete.
	 */
	private boolean complete = false;

	public StreamConfigurationInstance(StreamConfiguration streamConfiguration) {
		this.streamConfiguration = streamConfiguration;
	}

	public void addStreamProperty(String key, Object value) {
		this.streamProperties.put(key, value);
	}

	public Object getStreamProperty(String key) {
		return this.streamProperties.get(key);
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
