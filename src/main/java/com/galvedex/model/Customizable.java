package com.galvedex.model;

import java.util.Map;

/**
 * An entity that carries custom fields (CustomField): their values by name, and the fields
 * themselves while they wait to be saved.
 */
public interface Customizable {

	Map<String, String> getCustomFieldMap();

	void setCustomFieldMap(Map<String, String> customFieldMap);

	/**
	 * Unlike the value map, this map has no setter, so callers change its entries in place.
	 */
	Map<String, CustomField> getCustomFieldInfo();
}
