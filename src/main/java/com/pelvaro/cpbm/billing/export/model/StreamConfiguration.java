/*
 * Holds the settings of one export stream: name, file name pattern, transform stylesheet, batch
 * size, sequence names and export URL. Its fields are fixed at construction.
 */
package com.pelvaro.cpbm.billing.export.model;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class StreamConfiguration {

	private String streamName;
	private String fileNamePattern;
	private String transformxsl;
	private Integer batchSize = new Integer(0);
	private List<String> sequenceList = new ArrayList<String>();
	private String exportURL = "";

	public StreamConfiguration() {
	}

	/**
	 * A null batch size keeps the default of 0, and a blank export URL keeps the empty string.
	 */
	public StreamConfiguration(String streamName, String fileNamePattern, String transformxsl, Integer batchSize, List<String> sequenceList, String exportURL) {
		this.streamName = streamName;
		this.fileNamePattern = fileNamePattern;
		this.transformxsl = transformxsl;
		if (batchSize != null) {
			this.batchSize = batchSize;
		}
		this.sequenceList = sequenceList;
		if (StringUtils.isNotBlank(exportURL)) {
			this.exportURL = exportURL;
		}
	}

	public String getStreamName() {
		return streamName;
	}

	public String getFileNamePattern() {
		return fileNamePattern;
	}

	public String getTransformxsl() {
		return transformxsl;
	}

	public Integer getBatchSize() {
		return batchSize;
	}

	/**
	 * Returns a copy, so callers cannot change the stored sequence list.
	 */
	public List<String> getSequenceList() {
		return new ArrayList<String>(sequenceList);
	}

	public String getExportURL() {
		return exportURL;
	}

}
