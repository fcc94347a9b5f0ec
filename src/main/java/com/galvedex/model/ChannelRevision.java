/*
 * Holds an in-memory view of what one channel offers at one revision: the bundle and product
 * revisions as two lists, and the same revisions again as maps keyed by bundle and product for
 * lookup. The setters replace each list or map on its own and nothing keeps the list and map views
 * in step, so a caller that replaces one view must also replace the other. clone gives a copy
 * whose containers can be changed freely.
 */
package com.galvedex.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a channel offers at one revision: the bundle and product revisions in effect, as lists and
 * keyed by bundle and product. Built by ChannelDAO, not stored.
 */
public class ChannelRevision implements Cloneable {

	private Channel channel;

	private Revision revision;

	private List<ProductBundleRevision> productBundleRevisions = new ArrayList<ProductBundleRevision>();

	private List<ProductRevision> productRevisions = new ArrayList<ProductRevision>();

	/**
	 * Lookups here depend on how ProductBundle defines equality, since it is the key of a HashMap.
	 */
	private Map<ProductBundle, ProductBundleRevision> productBundleRevisionsMap = new HashMap<ProductBundle, ProductBundleRevision>();

	private Map<Product, ProductRevision> productRevisionsMap = new HashMap<Product, ProductRevision>();

	public Channel getChannel() {
		return channel;
	}

	public void setChannel(Channel channel) {
		this.channel = channel;
	}

	public Revision getRevision() {
		return revision;
	}

	public void setRevision(Revision revision) {
		this.revision = revision;
	}

	public List<ProductBundleRevision> getProductBundleRevisions() {
		return productBundleRevisions;
	}

	public void setProductBundleRevisions(List<ProductBundleRevision> productBundleRevisions) {
		this.productBundleRevisions = productBundleRevisions;
	}

	public List<ProductRevision> getProductRevisions() {
		return productRevisions;
	}

	public void setProductRevisions(List<ProductRevision> productRevisions) {
		this.productRevisions = productRevisions;
	}

	public Map<ProductBundle, ProductBundleRevision> getProductBundleRevisionsMap() {
		return productBundleRevisionsMap;
	}

	public void setProductBundleRevisionsMap(Map<ProductBundle, ProductBundleRevision> productBundleRevisionsMap) {
		this.productBundleRevisionsMap = productBundleRevisionsMap;
	}

	public Map<Product, ProductRevision> getProductRevisionsMap() {
		return productRevisionsMap;
	}

	public void setProductRevisionsMap(Map<Product, ProductRevision> productRevisionsMap) {
		this.productRevisionsMap = productRevisionsMap;
	}

	/**
	 * A copy with its own lists and maps (holding the same revisions), so a caller may replace or
	 * filter them without changing this one.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone copies every field by reference, including channel and revision, which stay
		// shared with the original. Because the class is Cloneable, this call does not throw.
		ChannelRevision copy = (ChannelRevision) super.clone();
		// Each container is rebuilt and a null stays null. For example, removing one product
		// revision from the copy's list of three leaves the original's list with all three.
		copy.productBundleRevisions = productBundleRevisions == null ? null
				: new ArrayList<ProductBundleRevision>(productBundleRevisions);
		copy.productRevisions = productRevisions == null ? null : new ArrayList<ProductRevision>(productRevisions);
		copy.productBundleRevisionsMap = productBundleRevisionsMap == null ? null
				: new HashMap<ProductBundle, ProductBundleRevision>(productBundleRevisionsMap);
		copy.productRevisionsMap = productRevisionsMap == null ? null
				: new HashMap<Product, ProductRevision>(productRevisionsMap);
		// Only the containers are new; the revision objects inside them are the same instances as
		// in the original.
		return copy;
	}
}
