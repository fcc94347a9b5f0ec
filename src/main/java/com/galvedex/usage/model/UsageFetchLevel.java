/*
 * Names the three scopes a usage fetch can cover: tenant, user or all.
 */
package com.galvedex.usage.model;

public enum UsageFetchLevel {
	TENANT, USER, ALL
}
