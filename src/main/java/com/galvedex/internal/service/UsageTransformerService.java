/*
 * Turns a list of tenant daily usages into an untyped Object.
 */
package com.galvedex.internal.service;

import com.galvedex.usage.model.TenantDailyUsage;

import java.util.List;

public interface UsageTransformerService {
    public Object prepareData(List<TenantDailyUsage> usage);
}
