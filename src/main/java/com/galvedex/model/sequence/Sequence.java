package com.galvedex.model.sequence;

import javax.persistence.Entity;
import javax.persistence.Table;

import com.galvedex.model.EntityBase;

/**
 * A row of the account number sequence: each new row's generated id is the next account number.
 * Its entity name differs from that of the named counter com.galvedex.model.Sequence.
 */
@Entity(name = "AccountNumberSequence")
@Table(name = "account_number_sequence")
public class Sequence extends EntityBase {

	/**
	 * This class has no columns of its own. A row exists only to draw its generated id.
	 */
	private static final long serialVersionUID = 1L;
}
