/*
 * Holds a single User as the acting user, set and read back through the DelegateActor methods.
 */
package com.galvedex.internal.service.impl;

import com.galvedex.internal.service.ActorService;
import com.galvedex.model.User;

public class DelegateActorImpl implements ActorService.DelegateActor {
	private User actor;

	@Override
	public User getActor() {
		return this.actor;
	}

	@Override
	public void setActor(User actor) {
		this.actor = actor;

	}
}
