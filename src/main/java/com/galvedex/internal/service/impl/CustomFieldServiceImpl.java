/*
 * Stores custom fields, which are name/value pairs tied to a Customizable owner, through
 * CustomFieldDAO, and moves them between the stored rows and each owner's in-memory custom field
 * map. The update-or-create methods look a field up by name and owner, then either change its
 * value and merge it or build and save a new one; the map variant also records the acting user
 * from ActorService. The populate methods replace an owner's map with its stored rows, and the
 * find methods read rows back as lists or as name-to-value maps.
 */
package com.galvedex.internal.service.impl;

import com.galvedex.internal.service.ActorService;
import com.galvedex.internal.service.CustomFieldService;
import com.galvedex.model.CustomField;
import com.galvedex.model.Customizable;
import com.galvedex.persistence.CustomFieldDAO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("customFieldService")
public class CustomFieldServiceImpl implements CustomFieldService {

	@Autowired
	private CustomFieldDAO customFieldDAO;

	@Autowired
	private ActorService actorService;
	

	/**
	 * create hands the field to the DAO's save and save hands it to merge; the update-or-create
	 * methods use create for new fields and save for existing ones.
	 */
	@Transactional
	public CustomField create(CustomField customField) {
		return customFieldDAO.save(customField);
	}

	@Transactional
	public CustomField save(CustomField customField) {
		return customFieldDAO.merge(customField);
	}
	
	@Override
	@Transactional
	public void delete(CustomField customField) {
		customFieldDAO.delete(customField);
	}
	

	@Transactional
	public void updateOrCreateCustomField(String fieldName,
			String updatedFieldValue, Customizable target) {
		// Looks the field up by name and owner; a field that is found gets only its value
		// replaced.
		CustomField cField = findCustomFieldByName(
				fieldName, target);
		if (cField != null) {
			cField.setValue(updatedFieldValue);
			save(cField);
		} else {
			// The prefix is the name up to its last dot, e.g. tenant.custom.region gives
			// tenant.custom; a name with no dot makes substring throw
			// StringIndexOutOfBoundsException.
			String prefix = fieldName.substring(0,
					fieldName.lastIndexOf("."));
			cField = new CustomField(prefix, fieldName,
					updatedFieldValue, target);
			create(cField);
		}

	}

	/*
	 * saves the custom field map held by the target; the given map is not used
	 */
	@Override
	@Transactional
	public void detectAndSaveChangesInCustomField(
			Map<String, String> cFieldMap, Customizable target) {
		// Every entry is written whether or not its value changed, and a null map writes nothing.
		if (target.getCustomFieldMap() != null) {
			for (Entry<String, String> entry : target.getCustomFieldMap()
					.entrySet()) {
				updateOrCreateCustomField(entry.getKey(),
						entry.getValue(), target);
			}
		}
	}

	@Transactional
	public List<CustomField> findAllCustomFieldsByPrefix(String prefix) {
		return customFieldDAO.findAllCustomFieldsByPrefix(prefix);
	}

	@Transactional
	public Map<String, String> findAllCustomFieldsByPrefix(String prefix,
			Customizable customizable) {
		List<CustomField> customFields = customFieldDAO
				.findAllCustomFieldsByPrefix(prefix, customizable);
		// Keyed by field name, so when two rows share a name, the one that comes later in the
		// DAO's order wins.
		Map<String, String> customFieldsMap = new HashMap<String, String>();
		for (CustomField field : customFields) {
			customFieldsMap.put(field.getName(), field.getValue());
		}
		return customFieldsMap;
	}

	/**
	 * This method is to return the map which will be used to set the custom
	 * fields for the object.
	 */
	@Transactional
	public Map<String, String> findAllCustomFieldsForCustomizableObject(
			Customizable customizable) {
		List<CustomField> customFields = customFieldDAO
				.findAllCustomFieldsForCustomizableObject(customizable);
		Map<String, String> customFieldsMap = new HashMap<String, String>();
		for (CustomField field : customFields) {
			customFieldsMap.put(field.getName(), field.getValue());
		}
		return customFieldsMap;
	}

	/**
	 * This method is to return the list of custom field objects for the given customizable object
	 */
	@Override
	@Transactional
	public List<CustomField> listCustomFieldsForCustomizableObject(
			Customizable customizable) {
		return customFieldDAO
				.findAllCustomFieldsForCustomizableObject(customizable);
	}

	@Transactional
	public CustomField findCustomFieldByName(String name,
			Customizable customizable) {
		return customFieldDAO.findCustomFieldByName(name, customizable);
	}

	@Override
	@Transactional
	public Customizable findCustomizableByCustomField(String name, String value) {
		return customFieldDAO.findCustomizableByFieldName(name, value);
	}

	@Transactional
	public <T> T findCustomizableByCustomField(String name, String value,
			Class<T> expected) {
		return (T) customFieldDAO.findCustomizableByFieldName(name,
				value);
	}

	@Transactional
	public List<Customizable> populateCustomFields(
			List<Customizable> customizables) {
		for (Customizable customizable : customizables) {
			// Replaces each object's map outright with what is stored, so entries that were never
			// saved are dropped.
			customizable.setCustomFieldMap(findAllCustomFieldsForCustomizableObject(customizable));
		}
		return customizables;
	}

	@Transactional
	public <T> List<T> populateCustomFields(
			List<Customizable> customizables, Class<T> expected) {
		for (Customizable customizable : customizables) {
			customizable.setCustomFieldMap(findAllCustomFieldsForCustomizableObject(customizable));
		}
	// expected only types the result: the same list that was passed in is returned through an
	// unchecked cast.
	return (List<T>)customizables;
	}

	@Override
	@Transactional
	public Customizable populateCustomFields(Customizable customizable) {
		customizable.setCustomFieldMap(findAllCustomFieldsForCustomizableObject(customizable));
		return customizable;
	}

	@Transactional
	public <T> T populateCustomFields(Customizable customizable, Class<T> expected) {
		customizable.setCustomFieldMap(findAllCustomFieldsForCustomizableObject(customizable));
	return (T) customizable;
	}

	/**
	 * Runs outside a transaction; a key in the source map with no stored field is
	 * skipped, and fields the target already has are created again.
	 */
	public void copyCustomfields(Customizable from, Customizable to) {

		// from must hold a non-null map; the copied value comes from the stored field, not from
		// the map entry.
		for (Entry<String, String> entry : from.getCustomFieldMap().entrySet()) {
			CustomField customField = findCustomFieldByName(entry.getKey(), from);
			if (customField == null) {
				continue;
			}
			create(new CustomField(customField.getPrefix(), customField.getName(), customField.getValue(), to));
		}
	}
	
	/* Creates or updates the given custom field(s)
	 * @param Map<String, CustomField> - custom field names mapped to the custom fields
	 */
	@Override
	@Transactional
	public void updateOrCreateCustomField(Map<String, CustomField> customFieldMap) {
		if(MapUtils.isNotEmpty(customFieldMap)) {
			for (Entry<String, CustomField> mapEntry : customFieldMap.entrySet()) {
				CustomField inputCustomField = mapEntry.getValue();
				// The map key, not the input field's own name, is looked up, under the input
				// field's owner.
				CustomField cField = findCustomFieldByName(mapEntry.getKey(), inputCustomField.getCustomizable());
				if (cField != null) {
					// StringUtils.equals treats two nulls as equal, so an unchanged value, null
					// included, causes no write.
					if (!StringUtils.equals(cField.getValue(), inputCustomField.getValue())) {
						//Update the custom field
						cField.setValue(inputCustomField.getValue());
						cField.setUpdatedBy(actorService.getActor());
						save(cField);
					}
				} else {
					//Add the custom field
					inputCustomField.setCreatedBy(actorService.getActor());
					inputCustomField.setUpdatedBy(actorService.getActor());
					create(inputCustomField);
				}
			}//for ends
		}//if ends
		
	}
}
