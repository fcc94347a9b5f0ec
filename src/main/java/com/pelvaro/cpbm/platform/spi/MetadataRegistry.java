/*
 * Lookup contract for resource metadata by resource type: filter values, discriminator values, and
 * ResourceComponent lists or single entries. The longer getResourceComponentValues overload
 * narrows the lookup by subtype, parent component name and parent attributes, and also takes extra
 * parameters.
 */
package com.pelvaro.cpbm.platform.spi;

import java.util.List;
import java.util.Map;

public interface MetadataRegistry {
    public List<FilterComponent> getFilterValues(String resourceType, String name, String filterType);

    public Map<String, String> getDiscriminatorValues(String resourceType);

    public List<ResourceComponent> getResourceComponentValues(String resourceType, String name);

    public List<ResourceComponent> getResourceComponentValues(String resourceType, String componentName, String subType,
            String parentComponentName, Map<String, String> parentAttributes, Map<String, String> extraParms);

    /**
     * Marked deprecated; it takes wildcard attribute and value strings plus attribute and parent
     * filter maps, and returns a string map.
     */
    @Deprecated
    public Map<String, String> getResourceTypeValues(String resourceType, String attributeWithWildCard,
            String attributeValueWithWildcard, Map<String, String> attributeFilters,
            Map<String, String> parentAttributes);

    public ResourceComponent getResourceComponent(String resourceType, String name, String value);

}
