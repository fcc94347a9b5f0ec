package com.galvedex.portal.config;

/**
 * The sender addresses that outgoing mail is sent from. The settings bean maps each alias to the
 * {@link Configuration.Names} setting that holds its address.
 */
public enum EmailAlias {
	/**
	 * Adding an alias also needs a setting mapped to it in the settings bean.
	 */
	OUTBOUND,
	INTERNAL,
	HELP_DESK,
	BILLING_UPDATE
}
