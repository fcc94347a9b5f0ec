package com.galvedex.model;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * The handle a channel has in a service instance (a cloud connector): the id of the service
 * instance and the channel's handle there.
 */
@Entity
@Table(name = "channel_handles")
public class ChannelHandle extends EntityBase {

	/**
	 * Only the version is fixed here; the id and any other shared fields come from EntityBase.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Many handles may refer to one channel through the channel_id column.
	 */
	@ManyToOne
	@JoinColumn(name = "channel_id")
	private Channel channel;

	/**
	 * Kept as plain text, so nothing here ties it to a stored service instance.
	 */
	private String serviceInstanceId;

	private String handle;

	public Channel getChannel() {
		return channel;
	}

	public void setChannel(Channel channel) {
		this.channel = channel;
	}

	public String getServiceInstanceId() {
		return serviceInstanceId;
	}

	public void setServiceInstanceId(String serviceInstanceId) {
		this.serviceInstanceId = serviceInstanceId;
	}

	public String getHandle() {
		return handle;
	}

	public void setHandle(String handle) {
		this.handle = handle;
	}
}
