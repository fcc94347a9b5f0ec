package com.galvedex.model;

/**
 * A field offered by the advanced search: the property path, the name shown for it, whether it is
 * shown by default, and the value searched for (a prefix).
 */
public class AdvancedSearchField {

	private String fieldName;

	/**
	 * Its getter and setter fix the bean property name as dispalyName; anything binding by name
	 * must use that exact spelling.
	 */
	private String dispalyName;

	private boolean defaultDisplay;

	private String value;

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getDispalyName() {
		return dispalyName;
	}

	public void setDispalyName(String dispalyName) {
		this.dispalyName = dispalyName;
	}

	public boolean isDefaultDisplay() {
		return defaultDisplay;
	}

	public void setDefaultDisplay(boolean defaultDisplay) {
		this.defaultDisplay = defaultDisplay;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
