/*
 * Builds advanced-search field lists from Hibernate class metadata and turns the filled-in fields
 * into an HQL query string. getSerachField walks the properties of the first named entity
 * depth-first. It descends into properties whose type is one of the other listed entities and
 * emits one AdvancedSearchField per whitelisted non-model property, named by its dotted path from
 * the root entity. generateQuery takes the fields that carry a value and joins case-insensitive
 * prefix "like" conditions with "and" on an alias called entity.
 */
package com.galvedex.service.impl;

import com.galvedex.model.AdvancedSearchField;
import com.galvedex.service.SearchService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

/** 
 * SearchServiceImpl for advanced search
 */

@Service("searchService")
public class SearchServiceImpl extends AbstractService implements SearchService {
	private static Logger logger = org.apache.log4j.Logger.getLogger(SearchServiceImpl.class);
	
	public List<AdvancedSearchField> getSerachField(List<String> entityNames, HashMap<String, String> searchablefields) {
		List<AdvancedSearchField> fieldList = new ArrayList<AdvancedSearchField>();
		Set<String> parsedEntity = new HashSet<String>();
		// Only the first name is the root entity; the rest are only candidates to descend into. An
		// empty list yields an empty result.
		if (entityNames.size() > 0 )	
			retriveFieldList(entityNames.get(0), entityNames, entityNames.get(0), fieldList, parsedEntity, searchablefields);
		return fieldList;
	}
	
	private void retriveFieldList(String entityName, List<String> entityNames, String entityPrefix, List<AdvancedSearchField> fieldList,
            Set<String> parsedEntity, HashMap<String, String> searchablefields ){
		// parsedEntity holds the entities on the current recursion path. The name is added here
		// and removed at the end, so a cycle such as Tenant to owner User back to Tenant stops at
		// the second Tenant, while the same entity can still be reached again through a different
		// branch.
		parsedEntity.add(entityName);
		String[] propertyNames= sessionFactory.getClassMetadata(entityName).getPropertyNames();
		for (int i=0;i < propertyNames.length; i++){
			// The whitelist key is "Entity.property". Unlisted association properties are skipped
			// too, so an association must be listed for its entity to be traversed.
			if ((!searchablefields.containsKey(entityName + "." +propertyNames[i])))continue;
			String propertyType = sessionFactory.getClassMetadata(entityName).getPropertyType(propertyNames[i]).toString();
			// Associations are detected by substring on the type's string form, and the target
			// entity is the first name from index 1 onward that the type string contains.
			if (propertyType.contains("com.galvedex.model")){
				boolean searchable = false;
				String newEntityName=null;
				for (int j=1 ; j < entityNames.size(); j++){
					if(propertyType.contains(entityNames.get(j))){
						searchable = true;
						newEntityName = entityNames.get(j);
						break;
					}
				}
				if (searchable && (!parsedEntity.contains(newEntityName))){
					retriveFieldList(newEntityName, entityNames,  entityPrefix + "." + propertyNames[i], fieldList, parsedEntity, searchablefields);
				}
			}else{
				AdvancedSearchField asf = new AdvancedSearchField();
				// The path starts with the root entity name, for example "Tenant.owner.username".
				// The display name is the whitelist value.
				asf.setFieldName(entityPrefix + "." + propertyNames[i]);
				asf.setDispalyName(searchablefields.get(entityName + "." + propertyNames[i]));
				asf.setDefaultDisplay(true);
				asf.setValue(null);
				fieldList.add(asf);
			}			
		}		
		parsedEntity.remove(entityName);
	}

	public String generateQuery(List<AdvancedSearchField> searchFields, String resultantEntity) {
		//Example,  "from Tenant as entity where lower(entity.name) like 'a%'"
        String query = "from "+resultantEntity + " as entity where ";
        for (AdvancedSearchField asf: searchFields){
			if(asf.getValue() != null){
				// Every occurrence of the entity name in the path becomes the alias, so
				// "Tenant.owner.username" turns into "entity.owner.username".
				String fieldName = asf.getFieldName().replace(resultantEntity,"entity");
				// single quotes are doubled so the value cannot end the string literal
				query = query + "lower(" + fieldName + ") like '" + asf.getValue().toLowerCase().replace("'", "''") + "%' and ";
			}
        }
		// With at least one condition, the query ends in "like 'a%' and ", and cutting at
		// lastIndexOf("and ") - 1 removes the trailing " and ". With no conditions, everything
		// from " where " is cut, leaving "from Tenant as entity".
		if (query.endsWith("and ")) {
			query = query.substring(0, query.lastIndexOf("and ") - 1);
		} else {
			query = query.substring(0, query.lastIndexOf(" where "));
		}
		logger.trace (query);
		return query;

	}
}
