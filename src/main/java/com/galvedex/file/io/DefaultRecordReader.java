package com.galvedex.file.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;

/**
 *
 *         Default implementation of the RecordReader for the platform purpose
 */
public class DefaultRecordReader<T extends Record> extends AbstractRecordReader<T> {

    /**
     * @param file
     * @param recordFactory
     */
    public DefaultRecordReader(File file, RecordFactory<T> recordFactory) throws FileNotFoundException,
            UnsupportedEncodingException {
        // A null charset falls through to the platform default charset.
        this(file, recordFactory, null);
    }

    /**
     * @param file
     * @param recordFactory
     * @param charset
     */
    public DefaultRecordReader(File file, RecordFactory<T> recordFactory, String charset)
            throws FileNotFoundException, UnsupportedEncodingException {
        super(file, recordFactory, charset);
    }

    /**
     * The caller has already set up decoding; file stays null and numbering starts from 1.
     */
    public DefaultRecordReader(BufferedReader lineReader, RecordFactory<T> recordFactory) {
        super(lineReader, recordFactory);
    }

}
