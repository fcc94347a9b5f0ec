/*
 * Stores named sequences through SequenceDAO and hands out their next values. nextValue loads the
 * sequence by name and moves its value by incrementBy within the min and max bounds. It wraps to
 * the opposite bound when rotate is set and throws a bound exception otherwise. It then saves and
 * flushes the new value and formats it through the sequence's optional '#' pattern. next parses
 * that formatted string back into a Long.
 */
package com.galvedex.service.impl;

import com.galvedex.model.Sequence;
import com.galvedex.persistence.SequenceDAO;
import com.galvedex.portal.config.SearchParams;
import com.galvedex.service.SequenceService;
import com.galvedex.service.exceptions.MaximumBoundException;
import com.galvedex.service.exceptions.MinimumBoundException;
import com.galvedex.service.external.exception.NoSuchSequenceException;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Manages the Sequence 
 *
 */
@Service("sequenceService")
public class SequenceServiceImpl implements SequenceService {

	private static Logger logger = org.apache.log4j.Logger.getLogger(SequenceServiceImpl.class);
	
	/**
	 * Use to store Sequence information
	 */
	@Autowired
	private SequenceDAO sequenceDAO;
	
	@Override
	@Transactional
	public void createSequence(Sequence sequence)
	{
		logger.debug("###Entering in createSequence(sequence) method.");
		sequenceDAO.save(sequence);
		logger.debug("###Exiting in createSequence(sequence) method.");
	}
	
	@Override
	@Transactional
	public Sequence findBySequenceName(String name) throws NoSuchSequenceException
	{
		if(name != null)
		{
			Sequence sequence = sequenceDAO.findBySequenceName(name);
			if(sequence != null)
			{
				return sequence;
			}
		}
		// A null name and an unknown name both end in this exception.
		throw new NoSuchSequenceException("No Such Sequence "+ name +" does not exists..");
	}
	
	@Override
	@Transactional
	public Long next(String sequenceName) throws NoSuchSequenceException, MaximumBoundException, MinimumBoundException
	{
		// This works only when the formatted value is purely numeric; a pattern with other
		// characters makes Long.parseLong throw NumberFormatException.
		return Long.parseLong(nextValue(sequenceName));
	}
	
	@Override
	@Transactional
	public String nextValue(String sequenceName) throws NoSuchSequenceException, MaximumBoundException, MinimumBoundException
	{
		logger.debug("###Entering in next(name) method.");
		if(sequenceName != null)
		{
			Sequence sequence = findBySequenceName(sequenceName);
			if(sequence != null)
			{
				Long currentValue = sequence.getValue();
				//If the increment is greater than zero then stepUp.
				if(sequence.getIncrementBy() > 0L)
				{
					currentValue = getCurrentValueByStepUp(sequence);
				}
				//If the increment is less than zero then stepDown.
				else if(sequence.getIncrementBy() < 0L)
				{
					currentValue = getCurrentValueByStepDown(sequence);
				}
				else
				{
					// With a zero increment the stored value is neither changed nor saved, and the
					// current value is returned formatted.
					return getPatternAppliedValue(sequence);
				}
				sequence.setValue(currentValue);
				sequenceDAO.save(sequence);
				// Flushing writes the new value to the database inside the current transaction
				// before the formatted value is returned.
				sequenceDAO.flush();
				return getPatternAppliedValue(sequence);
			}
		}
		throw new NoSuchSequenceException("No Such Sequence "+ sequenceName +" does not exists..");
	}
	
	/**
	 * The span from the first '#' to the last '#' is measured, and a run of exactly that many
	 * consecutive '#' becomes a zero-padded %d. For example, "INV-####" with value 42 gives length
	 * 4, then "INV-%04d", then "INV-0042". If the '#' characters are not contiguous, as in "A#B#",
	 * no run of length 4 exists and the pattern comes back unchanged.
	 */
	private String getPatternAppliedValue(Sequence sequence)
	{
		Long returnValue = sequence.getValue();
		if( sequence.getPattern() != null && !"".equals(sequence.getPattern()) ) {
			String returnStringValue = sequence.getPattern();
			int startPoint = returnStringValue.indexOf("#");
			int endPoint = returnStringValue.lastIndexOf("#");
			int length = 0;
			if(endPoint >= startPoint) {
				length =  endPoint - startPoint + 1;
				returnStringValue = returnStringValue.replaceAll("#{" + length + "}", "%0" + length + "d");
				return String.format(returnStringValue, sequence.getValue());
			} else {
				return returnStringValue; 
			}
		} 
		
		return returnValue.toString();
	}
	
	private Long getCurrentValueByStepUp(Sequence sequence) throws MaximumBoundException
	{
		Long currentValue = sequence.getValue();
		// For example, value 98 with increment 5 and max 100 gives 103. If rotate is set, the
		// value resets to min rather than carrying the overflow; otherwise MaximumBoundException
		// is thrown and nothing is saved.
		currentValue = currentValue + sequence.getIncrementBy();
		//Check if the value is greater than given max.
		if(currentValue > sequence.getMaxValue())
		{
			if(!sequence.isRotate())
			{
				throw new MaximumBoundException("For Sequence "+ sequence.getName() +" max limit "+sequence.getMaxValue()+" exceeded..");
			}
			else
			{
				currentValue = sequence.getMinValue();
			}
		}
		return currentValue;
	}
	
	private Long getCurrentValueByStepDown(Sequence sequence) throws MaximumBoundException, MinimumBoundException
	{
		Long currentValue = sequence.getValue();
		// For example, value 2 with increment -5 and min 0 gives -3. If rotate is set, the value
		// jumps to max; otherwise MinimumBoundException is thrown.
		currentValue = currentValue + sequence.getIncrementBy();
		//Check if the value is less than given min.
		if(currentValue < sequence.getMinValue())
		{
			if(!sequence.isRotate())
			{
				throw new MinimumBoundException("For Sequence "+ sequence.getName() +" min limit "+sequence.getMinValue()+" exceeded..");
			}
			else
			{
				currentValue = sequence.getMaxValue();
			}
		}
		return currentValue;
	}
	
	@Override
	@Transactional
	public void deleteSequence(String name) throws NoSuchSequenceException
	{
		logger.debug("###Entering in deleteSequence(name) method.");
		sequenceDAO.delete(findBySequenceName(name));
		logger.debug("###Exiting in deleteSequence(name) method.");
	}
	
	@Override
	@Transactional
	public List<Sequence> findAll() {
		return sequenceDAO.findAll(null);
	}
	
	@Override
	public List<Sequence> findAll(Integer page, Integer perPage) {
		SearchParams params = new SearchParams();
		if (perPage != null)
			params.setMaxResults(perPage);
		if (page != null && page > 0) {
			// Pages are 1-based: page 3 with perPage 20 gives start 40. If perPage is null, the
			// start uses whatever maxResults the new SearchParams already holds. A page of zero or
			// less leaves the start unset.
			params.setStart((page - 1) * params.getMaxResults());
		}
		return sequenceDAO.findAll(params);
	}
}
