/*
 * Turns per-product usage entries into user daily usage records, either adding to the latest
 * record of the same series (subscription, product, user, billing sequence) or starting a new one.
 * A write call clears the dirty set, runs each entry through processUserDailyUsage, and ends with
 * checkout, which merges each dirty record through the DAO and caches the merged copy. Lookups try
 * the LRU cache first and the DAO second. The lastKey field carries the key from getLatest into
 * save or makeDirty, so those two must run after getLatest for the same entry. preProcess and
 * postProcess empty the cache around a run.
 */
package com.galvedex.component.usage.writer;

import com.pelvaro.cpbm.platform.model.ProductUsageData;
import com.pelvaro.cpbm.platform.model.UsageData;
import com.galvedex.service.UsageWriter;
import com.galvedex.usage.model.UserDailyUsage;
import com.galvedex.usage.persistence.UserDailyUsageDAO;
import com.galvedex.utils.LRUCache;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.time.DateUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This class is responsible for persisting the usage data as user daily usage records.
 * 
 */
public class DefaultUsageWriter implements UsageWriter {

    /**
     * Capacity passed to the LRUCache that holds the latest record per series.
     */
    private final static int CACHESIZE = 10000;
    @Autowired
    private UserDailyUsageDAO userDailyUsageDAO;

    /**
     * Identity of a usage series. The subscription id is null unless the entry has an unlimited
     * entitlement. As an inner class, each key also compares its enclosing writer, so keys from
     * different writer instances never match.
     */
    private class _CacheKey {

        private Long subscriptionId;
        private Long productId;
        private Long userId;
        private Long billingSeq;

        public _CacheKey(Long subscriptionId, Long productId, Long userId, Long billingSeq) {
            this.subscriptionId = subscriptionId;
            this.productId = productId;
            this.userId = userId;
            this.billingSeq = billingSeq;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Mixes in the enclosing writer's identity hash so the hash agrees with equals, which
            // also compares the enclosing instance.
            result = prime * result + ((getOuterType() == null) ? 0 : getOuterType().hashCode());
            result = prime * result + ((billingSeq == null) ? 0 : billingSeq.hashCode());
            result = prime * result + ((productId == null) ? 0 : productId.hashCode());
            result = prime * result + ((subscriptionId == null) ? 0 : subscriptionId.hashCode());
            result = prime * result + ((userId == null) ? 0 : userId.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            // Requires the exact class rather than instanceof. A field that is null on both sides
            // counts as equal, so two keys with null subscription and the same other ids match.
            if (getClass() != obj.getClass())
                return false;
            _CacheKey other = (_CacheKey) obj;
            if (!getOuterType().equals(other.getOuterType()))
                return false;
            if (billingSeq == null) {
                if (other.billingSeq != null)
                    return false;
            }
            else if (!billingSeq.equals(other.billingSeq))
                return false;
            if (productId == null) {
                if (other.productId != null)
                    return false;
            }
            else if (!productId.equals(other.productId))
                return false;
            if (subscriptionId == null) {
                if (other.subscriptionId != null)
                    return false;
            }
            else if (!subscriptionId.equals(other.subscriptionId))
                return false;
            if (userId == null) {
                if (other.userId != null)
                    return false;
            }
            else if (!userId.equals(other.userId))
                return false;
            return true;
        }

        private DefaultUsageWriter getOuterType() {
            return DefaultUsageWriter.this;
        }
    }

    /**
     * Wraps the cached record. Equality delegates to the wrapped record and the enclosing writer.
     */
    private class _CacheVal {

        private UserDailyUsage obj;

        public _CacheVal(UserDailyUsage obj) {
            this.obj = obj;
        }

        public UserDailyUsage getObj() {
            return this.obj;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((getOuterType() == null) ? 0 : getOuterType().hashCode());
            result = prime * result + ((obj == null) ? 0 : obj.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            _CacheVal other = (_CacheVal) obj;
            if (!getOuterType().equals(other.getOuterType()))
                return false;
            if (this.obj == null) {
                if (other.obj != null)
                    return false;
            }
            else if (!this.obj.equals(other.obj))
                return false;
            return true;
        }

        private DefaultUsageWriter getOuterType() {
            return DefaultUsageWriter.this;
        }

    }

    /**
     * Holds the latest record per series. save, makeDirty and checkout fill it, and only
     * preProcess and postProcess empty it, so it outlives a single write call.
     */
    private Map<_CacheKey, _CacheVal> cache = new LRUCache(CACHESIZE);
    /**
     * Records changed during the current write call. Insertion order decides the order in which
     * checkout merges them.
     */
    private Set<UserDailyUsage> dirtySet = new LinkedHashSet<UserDailyUsage>();
    /**
     * Key of the entry being processed. getLatest sets it, save and makeDirty read it, and
     * resetLastKey nulls it after each entry.
     */
    private _CacheKey lastKey = null;

    /**
     * Writes the collected usage as user daily usage records.
     * 
     * @param pudMap
     *            - A Map Where key = 'UsageData' aggregates all Service provider's usage for
     *            the whole day. value = 'List<ProductUsageData>' for the whole day normalised at
     *            per usageUnit level. (eg VM usage in Hours, Bandwidth in mbps).
     */
    @Override
    public void write(Map<UsageData, List<ProductUsageData>> pudMap) {
        // Null or empty input returns before checkin, leaving the dirty set untouched.
        if (pudMap == null || pudMap.size() == 0) {
            return;
        }
        // Starts the batch with an empty dirty set.
        checkin();
        for (Map.Entry<UsageData, List<ProductUsageData>> PUD : pudMap.entrySet()) {
            List<ProductUsageData> pudList = PUD.getValue();
            if (pudList == null) return;            
            for (ProductUsageData pud : pudList) {
                processUserDailyUsage(pud);
            }
        }
        // Persists every record touched in this call in one pass, after all entries have been
        // applied.
        checkout();
    }

    @Override
    public void preProcess() {
        // Emptying the cache makes the next lookups go to the DAO again.
        cache.clear();
    }

    @Override
    public void postProcess() {
        cache.clear();
    }

    /**
     * Example: the latest record is for the same day, has dailyUsage 3 and billingPeriodUsage 10,
     * and is not yet in a statement. An entry of 2 updates that same object to 5 and 12. If the
     * entry is for the next day instead, a new record gets dailyUsage 2 and billingPeriodUsage 12.
     */
    private void processUserDailyUsage(ProductUsageData pud) {
        Long subscriptionId = null;
        // Only unlimited-entitlement usage is keyed by subscription. Other usage is kept per
        // product, user and billing sequence with a null subscription.
        if (pud.hasUnlimitedEntitlement()) {
            subscriptionId = pud.getSubscriptionId();
        }
        // Goes through double, so the BigDecimal carries the double's exact binary value; for
        // example 0.1 becomes 0.1000000000000000055511151231257827...
        BigDecimal dailyUsage = new BigDecimal(pud.getDailyUsage().doubleValue());
        // Get the latest usage from the cache or the dao
        UserDailyUsage latest = getLatest(pud.getProductId(), pud.getUserId(), subscriptionId,
                pud.getBillingSeq());
        // When latest is not null, its usage date and the entry's must both be non-null, because
        // DateUtils.isSameDay throws IllegalArgumentException on null.
        // getUpdatedInAccountStatement must be non-null too, since intValue is called on it.
        if (latest == null
                || !DateUtils.isSameDay(latest.getUsageDate(), pud.getUsageDate())
                || latest.getUpdatedInAccountStatement().intValue() == 1) {
            // If there is no usage, the usage date differs from the saved usage date,
            // or the saved usage is already in the account statement, create a new record
            UserDailyUsage userDailyUsage = new UserDailyUsage();
            userDailyUsage.setSubscriptionId(subscriptionId);
            userDailyUsage.setUserId(pud.getUserId());
            userDailyUsage.setProductId(pud.getProductId());
            userDailyUsage.setUsageDate(pud.getUsageDate());
            userDailyUsage.setTenantId(pud.getTenantId());
            userDailyUsage.setUsageUnit(pud.getUsageUnit());
            userDailyUsage.setBillingPeriodStartDate(pud.getBillingStartDate());
            userDailyUsage.setBillingPeriodEndDate(pud.getBillingEndDate());
            userDailyUsage.setBillingPeriodSequence(pud.getBillingSeq());
            userDailyUsage.setDailyUsage(dailyUsage);
            // Spend and free usage start at zero on each new record.
            userDailyUsage.setBillingPeriodSpend(BigDecimal.ZERO);
            userDailyUsage.setDailySpend(BigDecimal.ZERO);
            userDailyUsage.setFreeUsage(BigDecimal.ZERO);
            userDailyUsage.setLastUpdated(new Date());
            if (latest != null) {
                // The period total carries over from the previous record, so a new day continues
                // the running sum. Free usage carries over only for subscription-keyed records.
                BigDecimal billingPeriodUsage = latest.getBillingPeriodUsage();
                userDailyUsage.setBillingPeriodUsage(billingPeriodUsage.add(dailyUsage));
                if (userDailyUsage.getSubscriptionId() != null) {
                    userDailyUsage.setFreeUsage(latest.getFreeUsage());
                }
            }
            else {
                // First record of a series, so the period total is just this entry's usage.
                userDailyUsage.setBillingPeriodUsage(dailyUsage);
            }
            // New records start unrated. The in-place branch leaves this flag as it was.
            userDailyUsage.setRated(new Integer(0));
            // Caches the new record under lastKey in place of the previous latest and queues it
            // for checkout.
            save(userDailyUsage);
        }
        else {
            // Else add to the existing usage; it is persisted at checkout.
            latest.setDailyUsage(latest.getDailyUsage().add(dailyUsage));
            // The latest record may have come from the DAO without being cached. makeDirty caches
            // it, so later entries in this call find and keep adding to the same object.
            latest.setBillingPeriodUsage(latest.getBillingPeriodUsage().add(dailyUsage));
            latest.setLastUpdated(new Date());
            makeDirty(latest);
        }
        // Prevents the next entry from reusing this entry's key.
        resetLastKey();
    }

    /**
     * Parameters arrive as product, user, subscription, sequence, but the key is built in the
     * constructor's order with subscription first. A cache hit wins; otherwise the DAO's
     * findLatestUsage answers. Either way the key is recorded in lastKey.
     */
    private UserDailyUsage getLatest(Long pid, Long uid, Long sid, Long seq) {
        _CacheKey key = new _CacheKey(sid, pid, uid, seq);
        _CacheVal val = null;
        this.lastKey = key;
        if (cache.containsKey(key)) {
            val = cache.get(key);
        }
        return val != null ? val.getObj() : userDailyUsageDAO.findLatestUsage(pid, uid, sid, seq);
    }

    private void makeDirty(UserDailyUsage udu) {
        // Caches only when absent, because a cache hit already holds this same object.
        if (!cache.containsKey(this.lastKey)) {
            _CacheVal val = new _CacheVal(udu);
            cache.put(lastKey, val);
        }
        dirtySet.add(udu);
    }

    private void save(UserDailyUsage udu) {
        _CacheVal val = new _CacheVal(udu);
        // put overwrites, so the new record becomes the latest for the key.
        cache.put(lastKey, val);
        dirtySet.add(udu);
    }

    private void resetLastKey() {
        this.lastKey = null;
    }

    private void checkin() {
        dirtySet.clear();
    }

    private void checkout() {
        for (UserDailyUsage udu : dirtySet) {
            // The merged copy replaces the loop variable. The key is rebuilt from the record's own
            // fields because lastKey is null by this point.
            udu = userDailyUsageDAO.merge(udu);
            // update the cache since we got a persisted copy.
            _CacheKey key = new _CacheKey(udu.getSubscriptionId(), udu.getProductId(),
                    udu.getUserId(), udu.getBillingPeriodSequence());
            _CacheVal val = new _CacheVal(udu);
            // Caching the merged copy means later calls change the persisted instance rather than
            // the pre-merge object.
            cache.put(key, val);
        }
        // Leaves the dirty set empty for the next write call.
        dirtySet.clear();
    }

}
