package com.galvedex.service;

import com.galvedex.model.Sequence;
import com.galvedex.service.exceptions.MaximumBoundException;
import com.galvedex.service.exceptions.MinimumBoundException;
import com.galvedex.service.external.exception.NoSuchSequenceException;

import java.util.List;

/**
 * Interface helper to generic auto sequencer.
 * 
 */
public interface SequenceService {

    /**
     * Finds sequence by its unique name.
     * 
     * @param sequenceName the sequence name
     * @return the detached fully fetched data object associated with this sequence.
     */
    Sequence findBySequenceName(String sequenceName) throws NoSuchSequenceException;

    /**
     * Updates or inserts sequence object. This can be used as an object creation helper or as symbolic merge service as
     * well.
     * 
     * @param seq the sequence to insert or update
     */
    void createSequence(Sequence seq);

    /**
     * Extracts the subsequent logical pointer with helper as a parameter
     */
    @Deprecated
    Long next(final String sequenceName) throws NoSuchSequenceException, MaximumBoundException, MinimumBoundException;

    /**
     * Return the next value of the sequence.
     * 
     * @param sequenceName the name of the sequence
     * @return the produced sequenced value
     * @throws MinimumBoundException on attempting to go below the minimum lower bound
     * @throws MaximumBoundException on attempting to go above the maximum allowed upper bound
     * @throws NoSuchSequenceException on not found sequence entry
     */
    String nextValue(final String sequenceName) throws NoSuchSequenceException, MaximumBoundException,
            MinimumBoundException;

	/**
     * Deletes sequence for given name 
     * @param name the name of sequence to be deleted
     */
	void deleteSequence(String name) throws NoSuchSequenceException;
	
	/**
	 * returns list of available sequences 	
	 */
	List<Sequence> findAll();
   
	/**
	 * returns sequences from given first result and max results
	 * @param first
	 * @param max
	 */
	List<Sequence> findAll(Integer first, Integer max);
}
