package com.galvedex.internal.service;

import com.galvedex.model.CustomField;
import com.galvedex.model.Customizable;

import java.util.List;
import java.util.Map;

/**
 * The interface defines the services offered for 
 * storing new fields or updating existing fields for 
 * classes that are Customizable at runtime.
 *
 */
public interface CustomFieldService {

    /**
     * Persists a new custom field, while save below stores changes to an existing one.
     */
    public CustomField create(CustomField customField);

    public CustomField save(CustomField customField);
    
    /**
     * Updates the custom field named by fieldName for the object, or creates it if none exists.
     */
    public void updateOrCreateCustomField(String fieldName, String updatedFieldValue, Customizable customizableObject);

    public List<CustomField> findAllCustomFieldsByPrefix(String prefix);

    /**
     * Returns only the object's fields whose names start with the prefix, as name to value.
     */
    public Map<String, String> findAllCustomFieldsByPrefix(String prefix, Customizable customizable);

    public Map<String, String> findAllCustomFieldsForCustomizableObject(Customizable customizable);

    public CustomField findCustomFieldByName(String fieldName, Customizable customizable);

    public Customizable findCustomizableByCustomField(String fieldName, String fieldValue);

    /**
     * The typed overloads below return the same objects cast to the given type.
     */
    public List<Customizable> populateCustomFields(List<Customizable> customizables);

    public Customizable populateCustomFields(Customizable customizable);

    public <T> T findCustomizableByCustomField(String fieldName, String fieldValue, Class<T> type);

    public <T> List<T> populateCustomFields(List<Customizable> customizables, Class<T> type);

    public <T> T populateCustomFields(Customizable customizable, Class<T> type);

    /**
     * Compares the given values with the stored ones and saves only the fields that differ.
     */
    public void detectAndSaveChangesInCustomField(Map<String, String> customFields, Customizable customizable);

    public void delete(CustomField customField);

    public List<CustomField> listCustomFieldsForCustomizableObject(Customizable customizable);

    /**
     * Copies every custom field of the source object onto the target object.
     */
    public void copyCustomfields(Customizable sourceObject, Customizable targetObject);

    public void updateOrCreateCustomField(Map<String, CustomField> customFields); 

}
