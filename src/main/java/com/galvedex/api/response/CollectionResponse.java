/*
 * Pairs a collection with a count and two names, one for the list and one for its items, all fixed
 * at construction.
 */
package com.galvedex.api.response;

import java.util.Collection;

public class CollectionResponse<T> {
    private final Collection<T> collectionResponse;
    /**
     * The caller supplies this value and it is never derived from the collection, so it need not
     * equal the collection's size.
     */
    private final int count;
    private final String collectionListName;
    private final String collectionItemName;
    
    public CollectionResponse(Collection<T> collectionResponse, int count, String collectionName, String collectionItemName){
    	this.collectionResponse = collectionResponse;
    	this.count = count;
    	this.collectionListName = collectionName;
    	this.collectionItemName = collectionItemName;
    }

	public Collection<T> getCollectionResponse() {
		return collectionResponse;
	}

	public int getCount() {
		return count;
	}

	public String getCollectionListName() {
		return collectionListName;
	}

	public String getCollectionItemName() {
		return collectionItemName;
	}

}
