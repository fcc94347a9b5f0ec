/*
 * Holds one resource entry, identified by resource type, name and value, with an optional parent
 * entry, a string attribute map and a set of DisplayAttribute objects. The constructors cover
 * different combinations of these; any field a constructor leaves out stays null. Only the parent
 * can be changed afterward, through setParent. Two string builders flatten the attribute map or
 * the display set into text, and compareTo checks a match on type, name and value.
 */
package com.pelvaro.cpbm.platform.spi;

import java.util.Map;
import java.util.Set;

public class ResourceComponent {
    private String resourceType;
    private String name;
    private String value;
    private ResourceComponent parent;
    private Map<String, String> attributes;
    private Set<DisplayAttribute> displayAttributes;

    public ResourceComponent() {
    }

    public ResourceComponent(String resourceType, String name, String value, ResourceComponent parent,
            Map<String, String> attributes) {
        this.resourceType = resourceType;
        this.name = name;
        this.value = value;
        this.parent = parent;
        this.attributes = attributes;
    }
    
    public ResourceComponent(String resourceType, String name, String value, Map<String, String> attributes) {
        this.resourceType = resourceType;
        this.name = name;
        this.value = value;
        this.attributes = attributes;
    }
    
    public ResourceComponent(String resourceType, String name, String value, ResourceComponent parent,
            Map<String, String> attributes, Set<DisplayAttribute> displayAttributes) {
        this.resourceType = resourceType;
        this.name = name;
        this.value = value;
        this.parent = parent;
        this.attributes = attributes;
        this.displayAttributes = displayAttributes;
    }
    
    public ResourceComponent(String resourceType, String name, String value, Map<String, String> attributes, Set<DisplayAttribute> displayAttributes) {
        this.resourceType = resourceType;
        this.name = name;
        this.value = value;
        this.attributes = attributes;
        this.displayAttributes = displayAttributes;
    }

    public ResourceComponent(String resourceType, String name, String value) {
        this.resourceType = resourceType;
        this.name = name;
        this.value = value;
    }

    public String getResourceType() {
        return resourceType;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public ResourceComponent getParent() {
        return parent;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }
    
    public Set<DisplayAttribute> getDisplayAttributes() {
        return displayAttributes;
    }
    
    /**
     * Joins each display attribute as name : value, separated by a comma and a space, in the set's
     * iteration order; a null or empty set gives an empty string. The separator is added only once
     * text already exists, so the first entry gets none.
     */
    public String getDisplayAttributesString() {
        String attributesString = "";
        if (displayAttributes != null) {
    	    for (DisplayAttribute da : displayAttributes) {
                attributesString = attributesString + (attributesString.equals("") ? "" : ", ");
    		    attributesString = attributesString + da.getName() + " : " + da.getValue();
    	    }
        }
        return attributesString;
    }

    /**
     * Joins the attribute map the same way: entries cpu=2 and ram=4, iterated in that order, give
     * cpu : 2, ram : 4.
     */
    public String getAttributesString() {
        String attributesString = "";
        if (attributes != null) {
            for (Map.Entry<String, String> attribute : attributes.entrySet()) {
                attributesString = attributesString + (attributesString.equals("") ? "" : ", ");
                attributesString = attributesString + attribute.getKey() + " : " + attribute.getValue();
            }
        }
        return attributesString;
    }

    public void setParent(ResourceComponent parent) {
        this.parent = parent;
    }

    /**
     * Prints the parent through its own toString, so the whole parent chain appears, and leaves
     * out the display attributes.
     */
    @Override
    public String toString() {
        return "ResourceComponent [resourceType=" + resourceType + ", name=" + name + ", value=" + value + ", parent="
                + parent + ", attributes=" + attributes + "]";
    }

    /**
     * Returns true when resource type, name and value all match, ignoring parent and attributes.
     * This instance's three fields must be non-null, because equals is called on each of them.
     */
    public boolean compareTo(ResourceComponent resourceComponent) {
        if (!resourceType.equals(resourceComponent.getResourceType()) || 
                !name.equals(resourceComponent.getName()) ||
                !value.equals(resourceComponent.getValue()))
            return false;
        
        return true;
    }
}
