package com.galvedex.model;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Ties a revision of a channel's catalog to the revision of the reference price book that its
 * products, entitlements and rules are read from.
 */
@Entity
@Table(name = "channel_reference_catalog_revisions")
public class ChannelReferenceCatalogRevision extends EntityBase {

	private static final long serialVersionUID = 1L;

	/**
	 * Many revision links may point at one channel through channel_id.
	 */
	@ManyToOne
	@JoinColumn(name = "channel_id")
	private Channel channel;

	/**
	 * Two columns refer to the same Revision entity, so the channel and reference revisions can
	 * differ.
	 */
	@ManyToOne
	@JoinColumn(name = "channel_revision_id")
	private Revision channelRevision;

	/**
	 * The revision whose products, entitlements and rules this channel revision reads.
	 */
	@ManyToOne
	@JoinColumn(name = "reference_catalog_revision_id")
	private Revision referenceCatalogRevision;

	public Channel getChannel() {
		return channel;
	}

	public void setChannel(Channel channel) {
		this.channel = channel;
	}

	public Revision getChannelRevision() {
		return channelRevision;
	}

	public void setChannelRevision(Revision channelRevision) {
		this.channelRevision = channelRevision;
	}

	public Revision getReferenceCatalogRevision() {
		return referenceCatalogRevision;
	}

	public void setReferenceCatalogRevision(Revision referenceCatalogRevision) {
		this.referenceCatalogRevision = referenceCatalogRevision;
	}
}
