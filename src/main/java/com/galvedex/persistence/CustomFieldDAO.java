package com.galvedex.persistence;

import com.galvedex.model.CustomField;
import com.galvedex.model.Customizable;

import java.util.List;

public interface CustomFieldDAO extends GenericDAO<CustomField> {

	/**
	 * Returns custom fields whose names start with the prefix, optionally limited to one entity
	 * type.
	 */
	public List<CustomField> findAllCustomFieldsByPrefix(String prefix);

	public List<CustomField> findAllCustomFieldsByPrefix(String prefix, Customizable entityType);
	
	public List<CustomField> findAllCustomFieldsForCustomizableObject(Customizable object);

	public CustomField findCustomFieldByName(String name, Customizable entityType);
	
	/**
	 * Resolves a customizable entity from its type name and a folder id.
	 */
	Customizable findCustomizableByFieldName(String entityType, String folderId);
}
