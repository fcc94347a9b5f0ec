/*
 * Carries a business transaction id as an event payload; two payloads are equal exactly when their
 * ids are equal, with two null ids counting as equal, so they can be compared or used as hash
 * keys.
 */
package com.pelvaro.cpbm.core.workflow.event;

import com.galvedex.event.EventPayload;

public class TriggerTransaction implements EventPayload {

    private final Long businessTransactionId;

    public TriggerTransaction(Long businessTransactionId) {
        this.businessTransactionId = businessTransactionId;
    }

    public Long getBusinessTransactionId() {
        return businessTransactionId;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Starts from 1 and folds in the id: a null id gives 31, and an id of 5 gives 31 + 5 = 36,
        // since a small non-negative Long hashes to its own value.
        result = prime * result + ((businessTransactionId == null) ? 0 : businessTransactionId.hashCode());
        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final TriggerTransaction other = (TriggerTransaction) obj;
        if (businessTransactionId == null) {
            if (other.businessTransactionId != null)
                return false;
        } else if (!businessTransactionId.equals(other.businessTransactionId))
            return false;
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "TriggerTransaction [businessTransactionId=" + businessTransactionId + "]";
    }
}
