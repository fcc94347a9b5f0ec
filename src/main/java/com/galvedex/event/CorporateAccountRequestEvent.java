package com.galvedex.event;

/**
 * Published when a tenant asks for an account type that needs manual activation: the tenant's and
 * its owner's uuids and either the requesting browser's user agent, referer and remote address or,
 * when those are not known, only a flag saying so.
 */
public class CorporateAccountRequestEvent implements EventPayload {

	private static final long serialVersionUID = 1L;

	private String tenantUuid;
	private String ownerUuid;
	private String userAgent;
	private String referer;
	private String remoteAddress;
	/**
	 * False from the first constructor; the second leaves user agent, referer and remote address
	 * null.
	 */
	private boolean browserDetailsMissing;

	public CorporateAccountRequestEvent(String tenantUuid, String ownerUuid, String userAgent, String referer, String remoteAddress) {
		this.tenantUuid = tenantUuid;
		this.ownerUuid = ownerUuid;
		this.userAgent = userAgent;
		this.referer = referer;
		this.remoteAddress = remoteAddress;
	}

	/**
	 * Used when the request carries no browser details; the caller passes true to say so.
	 */
	public CorporateAccountRequestEvent(String tenantUuid, String ownerUuid, boolean browserDetailsMissing) {
		this.tenantUuid = tenantUuid;
		this.ownerUuid = ownerUuid;
		this.browserDetailsMissing = browserDetailsMissing;
	}
}
