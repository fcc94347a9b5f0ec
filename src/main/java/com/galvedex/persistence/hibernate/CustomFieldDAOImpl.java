/*
 * Looks up CustomField rows by prefix, owning Customizable, name or value. Each method fills a
 * fresh condition map and hands it to the inherited criteria builder. None of the keys carries an
 * operator suffix, so every condition becomes an equality test, and the tests are combined with
 * AND.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.CustomField;
import com.galvedex.model.Customizable;
import com.galvedex.persistence.CustomFieldDAO;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository("customFieldDAO")
public class CustomFieldDAOImpl extends GenericHibernateDAO<CustomField> implements CustomFieldDAO {

	public List<CustomField> findAllCustomFieldsByPrefix(String prefix) {
		Map<String, Object> conditions = getConditionsTemplate();
		conditions.put("prefix", prefix);
		// A null SearchParams adds no ordering and no paging, so every matching field comes back
		// in no set order.
		return findByCriteria(null, conditions);
	}

	public List<CustomField> findAllCustomFieldsByPrefix(String prefix, Customizable customizable) {
		Map<String, Object> conditions = getConditionsTemplate();
		conditions.put("prefix", prefix);
		conditions.put("customizable", customizable);
		return findByCriteria(null, conditions);
	}

	public List<CustomField> findAllCustomFieldsForCustomizableObject(Customizable customizable) {
		Map<String, Object> conditions = getConditionsTemplate();
		conditions.put("customizable", customizable);
		return findByCriteria(null, conditions);
	}

	public CustomField findCustomFieldByName(String name, Customizable customizable) {
		Map<String, Object> conditions = getConditionsTemplate();
		conditions.put("customizable", customizable);
		conditions.put("name", name);
		// findDistinctByCriteria uses uniqueResult, so this gives null when nothing matches and
		// throws when more than one field has this name on the object.
		return findDistinctByCriteria(conditions);
	}

	public Customizable findCustomizableByFieldName(String name, String value) {
		Map<String, Object> conditions = getConditionsTemplate();
		conditions.put("value", value);
		conditions.put("name", name);
		CustomField field = findDistinctByCriteria(conditions);

		// Gives the owner of the single field whose name and value both match, or null when no
		// field matches.
		return field != null ? field.getCustomizable() : null;
	}
}
