/*
 * Creates RecordReader instances either from a file, which may fail when the file cannot be
 * opened, or from an already open BufferedReader.
 */
package com.galvedex.file.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * Generic factory interface for creating implementation of {@link RecordReader}
 */
public interface RecordReaderFactory<T extends Record> extends Serializable {
	
	public RecordReader<T> getRecordReader(File file) throws FileNotFoundException, UnsupportedEncodingException;
	public RecordReader<T> getRecordReader(BufferedReader lineReader);

}
