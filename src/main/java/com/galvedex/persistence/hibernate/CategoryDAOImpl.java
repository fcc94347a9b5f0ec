/*
 * Lists every Category, using an empty conditions template and ascending order on the "order"
 * property.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.Category;
import com.galvedex.persistence.CategoryDAO;
import com.galvedex.portal.config.SearchParams;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository("categoryDAO")
public class CategoryDAOImpl extends GenericHibernateDAO<Category> implements CategoryDAO {
    /**
     * {@inheritDoc}
     */
    @Override
    public List<Category> findAllCategories() {
    	Map<String, Object> conditions = getConditionsTemplate();
    	// The sorting comes from these params alone; the empty conditions map adds no filter, so
    	// every category is returned.
    	SearchParams parameters = new SearchParams("order", SearchParams.Order.ASC);    	
        return findByCriteria(parameters, conditions);
    }
}
