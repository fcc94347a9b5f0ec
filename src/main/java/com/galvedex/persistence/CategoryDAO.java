package com.galvedex.persistence;

import com.galvedex.model.Category;

import java.util.List;

/**
 * Data access for product categories.
 */
public interface CategoryDAO extends GenericDAO<Category> {

    /**
     * Find all categories.
     * 
     * @return the list
     */
    List<Category> findAllCategories();
}
