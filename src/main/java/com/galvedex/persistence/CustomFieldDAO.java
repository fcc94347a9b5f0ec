package com.galvedex.persistence;

import com.galvedex.model.CustomField;
import com.galvedex.model.Customizable;

import java.util.List;

public interface CustomFieldDAO extends GenericDAO<CustomField> {

	/**
	 * Returns custom fields whose names start with the prefix, optionally limited to one
	 * customizable object.
	 */
	public List<CustomField> findAllCustomFieldsByPrefix(String prefix);

	public List<CustomField> findAllCustomFieldsByPrefix(String prefix, Customizable customizable);
	
	public List<CustomField> findAllCustomFieldsForCustomizableObject(Customizable object);

	public CustomField findCustomFieldByName(String name, Customizable customizable);
	
	/**
	 * Resolves a customizable entity from the name and value of one of its custom fields.
	 */
	Customizable findCustomizableByFieldName(String name, String value);
}
