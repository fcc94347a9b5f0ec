package com.galvedex.file.io;

import java.io.IOException;
import java.util.Iterator;

/**
 *
 *         Interface for any object which will give any record by parsing the
 *         file context
 */
public interface RecordReader<T extends Record> extends Iterator<T> {
    /**
     * Closes the underlying input. AbstractRecordReader also calls this itself once hasNext turns
     * false.
     */
    void close() throws IOException;
}
