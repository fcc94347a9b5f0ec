/*
 * Declares advanced search: one method builds AdvancedSearchField entries from entity names and a
 * string map, and the other turns a list of such fields into a query string for a named entity.
 */
package com.galvedex.service;

import com.galvedex.model.AdvancedSearchField;

import java.util.HashMap;
import java.util.List;

public interface SearchService {

    /**
     * 
     * @param entityNames
     * @param map
     */
    public List<AdvancedSearchField> getSerachField(List<String> entityNames, HashMap<String,String> map);
    
    /**
     * 
     * @param field
     * @param resultantEntity
     */
    public String generateQuery(List<AdvancedSearchField> field, String resultantEntity);
}
