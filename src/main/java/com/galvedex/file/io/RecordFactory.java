package com.galvedex.file.io;

import java.io.Serializable;

/**
 *
 *         Generic factory interface which will provide new record instances
 */
public interface RecordFactory<T extends Record> extends Serializable {

    /**
     * provides instance of type T
     *
     * @return a new record instance
     */
    public T newInstace();
}
