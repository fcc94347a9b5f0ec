package com.pelvaro.cpbm.jms.topic;

import java.io.Serializable;

/**
 * Topic requesting that a channel cache be cleared.
 */

public class ChannelClearCacheTopic implements PortalJmsTopic, Serializable {

    /**
     * Sent over JMS as a serialized object, so changing this id breaks delivery between nodes
     * running different builds.
     */
    private static final long serialVersionUID = -9038870777171109213L;
    
    private String cacheKey;
    /**
     * Defaults to true, so the one-argument constructor requests a full clear.
     */
    private boolean clearEverything = true;

    /**
     * @param cacheKey
     */
    public ChannelClearCacheTopic(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    /**
     * @param cacheKey
     * @param clearEverything
     */
    public ChannelClearCacheTopic(String cacheKey, boolean clearEverything) {
    	this.cacheKey = cacheKey;
    	this.clearEverything = clearEverything;
    }
    
    /**
     * @return the cacheKey
     */
    public String getCacheKey() {
        return cacheKey;
    }

    /**
     * @param cacheKey
     *            the cacheKey to set
     */
    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }
    
    /**
     * @return the clearEverything
     */
    public boolean isClearEverything() {
		return clearEverything;
	}

    /**
     * @param clearEverything
     *            the clearEverything to set
     */
	public void setClearEverything(boolean clearEverything) {
		this.clearEverything = clearEverything;
	}

	/*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ChannelClearCacheTopic [");
        // A null key is left out of the output entirely.
        if (cacheKey != null) {
            builder.append("cacheKey=");
            builder.append(cacheKey);
            builder.append(", ");
        }
        builder.append("clearEverything=");
        builder.append(clearEverything);
        builder.append("]");
        return builder.toString();
    }
}
