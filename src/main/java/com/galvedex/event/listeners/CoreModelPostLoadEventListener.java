package com.galvedex.event.listeners;

import com.galvedex.model.ProductBundle;

import org.hibernate.event.PostLoadEvent;
import org.hibernate.event.PostLoadEventListener;

/**
 *  This class is to hook up in places where core model needs to perform post load operations
 */
public class CoreModelPostLoadEventListener implements PostLoadEventListener {

	/**
	 * Matches only the exact ProductBundle class, so subclasses of ProductBundle never enter this
	 * branch.
	 */
	private static final long serialVersionUID = 1L;

	@Override
	public void onPostLoad(PostLoadEvent event) {
		if (event.getEntity().getClass() == ProductBundle.class) {
		}
	}
}
