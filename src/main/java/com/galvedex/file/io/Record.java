package com.galvedex.file.io;

/**
 *
 *         This interface provides contract for a generic record which can be
 *         built from a file. The record needs to support a parse operation,
 *         which will be called to construct a record from the line panned out
 *         in a file
 */
public interface Record {

    /**
     * parse provides functionality to parse the line from textual input file
     * and complete the construction of the record
     *
     * @param line
     * @throws ParseException
     */
    public void parse(char[] line) throws ParseException;

    /**
     * Set the record line number of the record
     */
    public void setRecordNumber(int recrodNumber);
}
