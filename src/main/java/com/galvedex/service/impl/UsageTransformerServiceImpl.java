/*
 * Implements the usage transformer; prepareData ignores the usages it is given and returns null
 * for every list.
 */
package com.galvedex.service.impl;

import com.galvedex.internal.service.UsageTransformerService;
import com.galvedex.usage.model.TenantDailyUsage;

import java.util.List;

public class UsageTransformerServiceImpl implements UsageTransformerService {

	@Override
	public Object prepareData(List<TenantDailyUsage> usages) {
		return null;
	}

}
