package com.pelvaro.cpbm.platform.persistence;

import com.pelvaro.cpbm.platform.model.UsageData;
import com.galvedex.persistence.GenericDAO;

/**
 * DAO interface for {@link UsageData}
 */
public interface UsageDataDAO extends GenericDAO<UsageData> {

}
