/*
 * Turns a line-oriented text source into records, one record per line. The constructors either
 * wrap a file in a BufferedReader with the chosen charset or take a reader directly. next asks the
 * RecordFactory for a fresh instance, numbers it and hands it the line's characters. hasNext
 * closes the reader once it reports no more input, so callers alternate hasNext and next as with
 * any Iterator.
 */
package com.galvedex.file.io;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.log4j.Logger;

/**
 *
 *         Abstract implementation of the RecordReader, where this class will
 *         contain all the required things for instantiating and parsing the
 *         records till the extending class does something precise.
 */

public abstract class AbstractRecordReader<T extends Record> implements RecordReader<T> {

    /**
     * Set only by the file-based constructors; stays null when the reader is built from a
     * BufferedReader.
     */
    protected File file = null;
    protected BufferedReader lineReader = null;
    protected RecordFactory<T> recordFactory = null;

    private static Logger logger = Logger.getLogger(AbstractRecordReader.class);

    protected String line = null;

    /**
     * Count of lines read so far; the first record gets number 1 because the count is incremented
     * before it is assigned.
     */
    protected int recordNumber = 0;

    protected AbstractRecordReader(File file, RecordFactory<T> recordFactory) throws FileNotFoundException,
            UnsupportedEncodingException {
        this(file, recordFactory, null);
    }

    protected AbstractRecordReader(File file, RecordFactory<T> recordFactory, String charset)
            throws FileNotFoundException, UnsupportedEncodingException {
        // A null charset falls back to the platform default, so the same file may decode
        // differently on other machines.
        this(new BufferedReader(new InputStreamReader(new DataInputStream(new FileInputStream(file)),
                (charset == null) ? Charset.defaultCharset() : Charset.forName(charset))), recordFactory);
        this.file = file;
    }

    /**
     * @param lineReader
     * @param recordFactory
     */
    protected AbstractRecordReader(BufferedReader lineReader, RecordFactory<T> recordFactory) {
        this.lineReader = lineReader;
        this.recordFactory = recordFactory;
    }

    @Override
    public boolean hasNext() {

        boolean hasNext = false;

        try {
            hasNext = this.lineReader.ready(); // checks whether more input is available
        } catch (IOException e) {
            logger.error("Error while reading the line from stream : ", e);
        }

        // Closing here means callers need not call close after a full iteration; ready returning
        // false is treated as the end of input.
        if (!hasNext) {
            try {
                this.close();
            } catch (IOException e) {
                logger.error("Error while closing the stream : ", e);
            }
        }
        return hasNext;
    }

    @Override
    public T next() {

        T record = this.recordFactory.newInstace(); // creates a record instance

        try {
            this.line = this.lineReader.readLine();
        } catch (IOException e) {
            logger.error("Error while reading the line from stream : ", e);
        }

        try {
            ++this.recordNumber;
            record.setRecordNumber(this.recordNumber);
            record.parse(this.line.toCharArray());
        } catch (ParseException e) {
            // A parse failure is only logged; the record is still returned with whatever parse set
            // before it failed.
            logger.error("Error while parsing the record : ", e);
        }
        return record;
    }

    /**
     * No--op as of now
     */
    @Override
    public void remove() {
    }

    @Override
    public void close() throws IOException {
        this.lineReader.close();
    }
}
