package com.pelvaro.cpbm.platform.persistence.hibernate;

import com.pelvaro.cpbm.platform.model.UsageData;
import com.pelvaro.cpbm.platform.persistence.UsageDataDAO;
import com.galvedex.persistence.hibernate.GenericHibernateDAO;

import org.springframework.stereotype.Repository;

/**
 * Implementation of UsageDataDAO
 */

@Repository("usageDataDAO")
public class UsageDataDAOImpl extends GenericHibernateDAO<UsageData> implements UsageDataDAO {

    /**
     * Function which extends generic save behavior (inserts or updates the data) by running preSave on the data
     * first.
     */
    public UsageData save(UsageData usageData) {
        // preSave runs before every insert or update so the entity is prepared before persisting;
        // a null usageData fails here with a NullPointerException.
        usageData.preSave();
        return super.save(usageData);
    }
}
