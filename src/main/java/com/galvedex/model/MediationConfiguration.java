/*
 * Maps one mediation setting as a name and a string value, scoped by an optional channel and an
 * account type string and tagged with a configSet number. The nested MediationProperty enum lists
 * the setting names the code reads, and its getName gives each as the exact key string.
 */
package com.galvedex.model;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A mediation setting: global (no channel) or for a channel and account type, such as where usage files
 * are transferred from.
 */
@Entity
@Table(name = "mediation_configurations")
public class MediationConfiguration extends EntityBase {

	private static final long serialVersionUID = 1L;

	private String propertyName;

	private String propertyValue;

	/**
	 * Null for a global setting.
	 */
	@ManyToOne
	@JoinColumn(name = "channel_id")
	private Channel channel;

	/**
	 * Held as a plain string, not a relation to an account type row.
	 */
	private String accountType;

	private Long configSet;

	public String getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	public String getPropertyValue() {
		return propertyValue;
	}

	public void setPropertyValue(String propertyValue) {
		this.propertyValue = propertyValue;
	}

	public Channel getChannel() {
		return channel;
	}

	public void setChannel(Channel channel) {
		this.channel = channel;
	}

	public String getAccountType() {
		return accountType;
	}

	public void setAccountType(String accountType) {
		this.accountType = accountType;
	}

	public Long getConfigSet() {
		return configSet;
	}

	public void setConfigSet(Long configSet) {
		this.configSet = configSet;
	}

	/**
	 * The mediation settings the code reads.
	 */
	public enum MediationProperty {
		/**
		 * The constants are lower case so that name() yields the key exactly as written, e.g.
		 * "transfer_location_host". Renaming a constant changes the key it looks for.
		 */
		transfer_protocol, transfer_location_host, transfer_location_path, transfer_protocol_username,
		transfer_protocol_password, transfer_sftp_private_key, transfer_sftp_knowhosts;

		/**
		 * Same as name(); no mapping lies between the constant and the string.
		 */
		public String getName() {
			return name();
		}
	}
}
