/*
 * Configurable factory that builds a new DefaultRecordReader on each call, using the record
 * factory and charset set through its setters.
 */
package com.galvedex.file.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;

/**
 *
 *         Default implementation of the RecordReaderFactory
 */
public class DefaultRecordReaderFacotry<T extends Record> implements RecordReaderFactory<T> {

    private static final long serialVersionUID = 1L;

    /**
     * Shared by every reader this factory creates.
     */
    private RecordFactory<T> recordFactory;
    private String charSet;

    /**
     * @param recordFactory
     *            the recordFactory to set
     */
    public void setRecordFactory(RecordFactory<T> recordFactory) {
        this.recordFactory = recordFactory;
    }

    /**
     * @param charSet
     *            the charSet to set
     */
    public void setCharSet(String charSet) {
        this.charSet = charSet;
    }

    @Override
    public RecordReader<T> getRecordReader(File file) throws FileNotFoundException, UnsupportedEncodingException {
        // Both setters should run first; a null charSet means the platform default charset.
        return new DefaultRecordReader<T>(file, this.recordFactory, this.charSet);
    }

    @Override
    public RecordReader<T> getRecordReader(BufferedReader lineReader) {
        // charSet is not used here because the given reader already decodes its input.
        return new DefaultRecordReader<T>(lineReader, this.recordFactory);
    }
}
