/*
 * Abstract base that adds nothing to RecordFactory; subclasses still implement newInstace.
 */
package com.galvedex.file.io;

public abstract class AbstractRecordFactory<T extends Record> implements RecordFactory<T>{

	private static final long serialVersionUID = 1L;

}
