package com.galvedex.persistence;

import com.galvedex.model.Sequence;

/**
 * Sequences, looked up by name.
 */
public interface SequenceDAO extends GenericDAO<Sequence> {

	/**
	 * Retrieves the sequence based on sequence name.
	 * 
	 * @param sequenceName
	 * @return
	 */
	public Sequence findBySequenceName(String sequenceName);
}
