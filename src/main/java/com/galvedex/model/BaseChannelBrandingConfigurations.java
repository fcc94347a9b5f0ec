package com.galvedex.model;

import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Branding settings of a channel. The portal only reads them: its DAO refuses to save or merge.
 */
@Entity
@Table(name = "base_channel_branding_configurations")
public class BaseChannelBrandingConfigurations extends EntityBase {

	/**
	 * Declares no fields of its own.
	 */
	private static final long serialVersionUID = 1L;
}
