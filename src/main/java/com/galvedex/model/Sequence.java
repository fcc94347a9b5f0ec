package com.galvedex.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A named counter: each next value adds incrementBy to value, within minValue and maxValue
 * (starting over at the other bound when rotate is set), and may be formatted by a pattern whose
 * run of '#' marks the zero-padded number.
 */
@Entity
@Table(name = "sequences")
public class Sequence extends EntityBase {

	private static final long serialVersionUID = 1L;

	/**
	 * The mapping declares the name unique, so each name has one counter.
	 */
	@Column(unique = true)
	private String name;

	/**
	 * By default the sequence counts up by one from 0 to Long.MAX_VALUE without starting over.
	 */
	private Long value = 0L;

	private Long incrementBy = 1L;

	private Long minValue = 0L;

	private Long maxValue = Long.MAX_VALUE;

	private boolean rotate;

	/**
	 * For example, "INV-#####" with value 42 gives "INV-00042".
	 */
	private String pattern;

	public Sequence() {
	}

	/**
	 * A sequence of the given name that counts up by one from zero.
	 */
	public Sequence(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getValue() {
		return value;
	}

	public void setValue(Long value) {
		this.value = value;
	}

	public Long getIncrementBy() {
		return incrementBy;
	}

	public void setIncrementBy(Long incrementBy) {
		this.incrementBy = incrementBy;
	}

	public Long getMinValue() {
		return minValue;
	}

	public void setMinValue(Long minValue) {
		this.minValue = minValue;
	}

	public Long getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(Long maxValue) {
		this.maxValue = maxValue;
	}

	public boolean isRotate() {
		return rotate;
	}

	public void setRotate(boolean rotate) {
		this.rotate = rotate;
	}

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}
}
