package com.galvedex.model;

/**
 * The health of a service instance, as its latest service notification gives it.
 */
public enum Health {
	NORMAL, ISSUE, DOWN, MAINTENANCE
}
