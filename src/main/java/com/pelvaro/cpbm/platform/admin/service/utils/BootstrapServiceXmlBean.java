package com.pelvaro.cpbm.platform.admin.service.utils;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * A connector's service definition XML, read with JAXB: the service's bootstrap data, resource metadata,
 * roles and account controls.
 */
@XmlRootElement(name = "serviceDefinition")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class BootstrapServiceXmlBean {

    /**
     * JAXB reads and writes these fields directly because of XmlAccessType.FIELD, so getters are
     * never called while unmarshalling. An element missing from the document leaves its field
     * null, and callers must check each of these four before descending into it.
     */
    @XmlElement(name = "bootstrap")
    protected Bootstrap bootstrap;

    @XmlElement(name = "resourceMetadata")
    protected ResourceMetadata resourceMetadata;

    @XmlElement(name = "roles")
    protected Roles roles;

    @XmlElement(name = "accountControls")
    protected AccountControls accountControls;

    /**
     * Returns null when the document has no bootstrap element.
     */
    public Bootstrap getBootstrap() {
        return bootstrap;
    }

    public ResourceMetadata getResourceMetadata() {
        return resourceMetadata;
    }

    public Roles getRoles() {
        return roles;
    }

    public AccountControls getAccountControls() {
        return accountControls;
    }

    /**
     * What identifies the service and how it is set up: its id, vendor, connector, images, locales,
     * configuration and account configuration.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Bootstrap {

        @XmlElement(name = "id")
        protected Id id;

        @XmlElement(name = "vendor")
        protected Vendor vendor;

        @XmlElement(name = "connector")
        protected Connector connector;

        /**
         * Repeated image elements sit directly under bootstrap with no wrapper and are collected
         * in document order. With none present the field stays null until getImage() creates the
         * list.
         */
        @XmlElement(name = "image")
        protected List<Image> image;

        /**
         * Kept as the raw element text, with no splitting or checking here.
         */
        @XmlElement(name = "locales")
        protected String locales;

        @XmlElement(name = "configuration")
        protected Configuration configuration;

        @XmlElement(name = "accountConfiguration")
        protected AccountConfiguration accountConfiguration;

        public Id getId() {
            return id;
        }

        public Vendor getVendor() {
            return vendor;
        }

        public Connector getConnector() {
            return connector;
        }

        /** The live list: never null. */
        public List<Image> getImage() {
            // The new list is stored in the field, not just returned. Items a caller adds
            // therefore stay in the bean, and every later call returns the same list.
            if (image == null) {
                image = new ArrayList<Image>();
            }
            return image;
        }

        public String getLocales() {
            return locales;
        }

        public Configuration getConfiguration() {
            return configuration;
        }

        public AccountConfiguration getAccountConfiguration() {
            return accountConfiguration;
        }

        /**
         * The service's name, with its type, category and whether it may have only one instance ("true" or
         * "false").
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class Id {

            /**
             * XmlValue maps this element's text content to the service name, while type, category
             * and singleton come from attributes of the same element. Because of XmlValue this
             * class can hold no child elements.
             */
            @XmlValue
            protected String value;

            @XmlAttribute(name = "type")
            protected String type;

            @XmlAttribute(name = "category")
            protected String category;

            /**
             * Kept as text, not parsed. An absent attribute yields null rather than "false", so
             * callers comparing against "true" must handle null.
             */
            @XmlAttribute(name = "singleton")
            protected String singleton;

            public String getValue() {
                return value;
            }

            public String getType() {
                return type;
            }

            public String getCategory() {
                return category;
            }

            public String getSingleton() {
                return singleton;
            }
        }

        /**
         * The vendor's name and the version of the service, which must equal the connector bundle's version.
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class Vendor {

            @XmlValue
            protected String value;

            /**
             * Both the vendor name and the version are plain strings, and null when absent.
             * Nothing here checks the version against the bundle.
             */
            @XmlAttribute(name = "version")
            protected String version;

            public String getValue() {
                return value;
            }

            public String getVersion() {
                return version;
            }
        }

        /**
         * The reference of the connector (cloud connector factory) that serves the service.
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class Connector {

            /**
             * Only the ref attribute is read, and any text inside the connector element is
             * dropped.
             */
            @XmlAttribute(name = "ref")
            protected String ref;

            public String getRef() {
                return ref;
            }
        }

        /**
         * An image (logo) file of the service and its type.
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class Image {

            @XmlValue
            protected String value;

            @XmlAttribute(name = "type")
            protected String type;

            public String getValue() {
                return value;
            }

            public String getType() {
                return type;
            }
        }

        /**
         * The configuration properties of the service's instances.
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class Configuration {

            /**
             * Property elements sit directly under configuration. Several nested classes here
             * share the simple name Property, each with different attributes. Code outside must
             * name the enclosing class to get the intended one.
             */
            @XmlElement(name = "property")
            protected List<Property> property;

            /** The live list: never null. */
            public List<Property> getProperty() {
                if (property == null) {
                    property = new ArrayList<Property>();
                }
                return property;
            }

            /**
             * A configuration property of the service: its id, type, validation (JSON), whether it is
             * encrypted or unique, and its default value.
             */
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "")
            public static class Property {

                @XmlAttribute(name = "id")
                protected String id;

                @XmlAttribute(name = "type")
                protected String type;

                /**
                 * Unlike Uom.monthly, encrypted and unique are Strings, so any attribute text
                 * passes through unchanged and an absent attribute gives null.
                 */
                @XmlAttribute(name = "encrypted")
                protected String encrypted;

                @XmlAttribute(name = "unique")
                protected String unique;

                /**
                 * Read from an attribute, not a child element.
                 */
                @XmlAttribute(name = "defaultVal")
                protected String defaultVal;

                /**
                 * Held as child element text, so JSON with double quotes needs no attribute
                 * escaping. It is not parsed or checked here.
                 */
                @XmlElement(name = "validation")
                protected String validation;

                public String getId() {
                    return id;
                }

                public String getType() {
                    return type;
                }

                public String getEncrypted() {
                    return encrypted;
                }

                public String getUnique() {
                    return unique;
                }

                public String getDefaultVal() {
                    return defaultVal;
                }

                public String getValidation() {
                    return validation;
                }
            }
        }

        /**
         * The properties of a tenant's account on the service and the editor for them.
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class AccountConfiguration {

            /**
             * Null when the accountConfiguration element has no editor attribute.
             */
            @XmlAttribute(name = "editor")
            protected String editor;

            /**
             * This Property class has no unique or defaultVal field. JAXB ignores attributes it
             * has no field for, so those attributes on an account property are dropped without
             * error.
             */
            @XmlElement(name = "property")
            protected List<Property> property;

            public String getEditor() {
                return editor;
            }

            /** The live list: never null. */
            public List<Property> getProperty() {
                if (property == null) {
                    property = new ArrayList<Property>();
                }
                return property;
            }

            /**
             * A property of a tenant's account on the service: its id, type, validation (JSON) and whether
             * it is encrypted.
             */
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "")
            public static class Property {

                @XmlAttribute(name = "id")
                protected String id;

                @XmlAttribute(name = "type")
                protected String type;

                @XmlAttribute(name = "encrypted")
                protected String encrypted;

                @XmlElement(name = "validation")
                protected String validation;

                public String getId() {
                    return id;
                }

                public String getType() {
                    return type;
                }

                public String getEncrypted() {
                    return encrypted;
                }

                public String getValidation() {
                    return validation;
                }
            }
        }
    }

    /**
     * The resources the service provides, the usage they generate, its units of measure and filters.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class ResourceMetadata {

        @XmlElement(name = "resourceType")
        protected List<ResourceType> resourceType;

        @XmlElement(name = "usageType")
        protected List<UsageType> usageType;

        @XmlElement(name = "uom")
        protected List<Uom> uom;

        @XmlElement(name = "filter")
        protected List<Filter> filter;

        /** The live list: never null. */
        public List<ResourceType> getResourceType() {
            if (resourceType == null) {
                resourceType = new ArrayList<ResourceType>();
            }
            return resourceType;
        }

        /** The live list: never null. */
        public List<UsageType> getUsageType() {
            if (usageType == null) {
                usageType = new ArrayList<UsageType>();
            }
            return usageType;
        }

        /** The live list: never null. */
        public List<Uom> getUom() {
            if (uom == null) {
                uom = new ArrayList<Uom>();
            }
            return uom;
        }

        /** The live list: never null. */
        public List<Filter> getFilter() {
            if (filter == null) {
                filter = new ArrayList<Filter>();
            }
            return filter;
        }

        /**
         * A resource type: its name, component selector, constraint (a
         * ServiceResourceType.ResourceConstraint name), properties, component groups, dependency and
         * generated usage.
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class ResourceType {

            @XmlAttribute(name = "name")
            protected String name;

            @XmlAttribute(name = "componentSelector")
            protected String componentSelector;

            /**
             * Stored as given. Nothing here checks that it names a
             * ServiceResourceType.ResourceConstraint constant.
             */
            @XmlAttribute(name = "constraint")
            protected String constraint;

            /**
             * Null when the resource type has no properties element. The list inside it is only
             * lazily non-null.
             */
            @XmlElement(name = "properties")
            protected Properties properties;

            /**
             * Repeated group elements sit directly inside resourceType, in document order.
             */
            @XmlElement(name = "group")
            protected List<Group> group;

            /**
             * The field holds a single Depends. If several depends elements appear, each one
             * overwrites the field, so only the last is kept.
             */
            @XmlElement(name = "depends")
            protected Depends depends;

            /**
             * Null when absent. Check it before calling getUsage().
             */
            @XmlElement(name = "generates")
            protected Generates generates;

            public String getName() {
                return name;
            }

            public String getComponentSelector() {
                return componentSelector;
            }

            public String getConstraint() {
                return constraint;
            }

            public Properties getProperties() {
                return properties;
            }

            /** The live list: never null. */
            public List<Group> getGroup() {
                if (group == null) {
                    group = new ArrayList<Group>();
                }
                return group;
            }

            public Depends getDepends() {
                return depends;
            }

            public Generates getGenerates() {
                return generates;
            }

            /**
             * The properties of a resource type and the editor for them.
             */
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "")
            public static class Properties {

                @XmlAttribute(name = "editor")
                protected String editor;

                @XmlElement(name = "property")
                protected List<Property> property;

                public String getEditor() {
                    return editor;
                }

                /** The live list: never null. */
                public List<Property> getProperty() {
                    if (property == null) {
                        property = new ArrayList<Property>();
                    }
                    return property;
                }

                /**
                 * A property of a resource type: its id, type and validation (JSON).
                 */
                @XmlAccessorType(XmlAccessType.FIELD)
                @XmlType(name = "")
                public static class Property {

                    @XmlAttribute(name = "id")
                    protected String id;

                    @XmlAttribute(name = "type")
                    protected String type;

                    @XmlElement(name = "validation")
                    protected String validation;

                    public String getId() {
                        return id;
                    }

                    public String getType() {
                        return type;
                    }

                    public String getValidation() {
                        return validation;
                    }
                }
            }

            /**
             * A named group of resource components.
             */
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "")
            public static class Group {

                @XmlAttribute(name = "name")
                protected String name;

                @XmlElement(name = "component")
                protected List<Component> component;

                public String getName() {
                    return name;
                }

                /** The live list: never null. */
                public List<Component> getComponent() {
                    if (component == null) {
                        component = new ArrayList<Component>();
                    }
                    return component;
                }

                /**
                 * A resource component: its name, whether it can be reconfigured and its discriminator.
                 */
                @XmlAccessorType(XmlAccessType.FIELD)
                @XmlType(name = "")
                public static class Component {

                    @XmlAttribute(name = "name")
                    protected String name;

                    /**
                     * Kept as text, not a Boolean: absent gives null, and any spelling passes
                     * through.
                     */
                    @XmlAttribute(name = "reconfigurable")
                    protected String reconfigurable;

                    /**
                     * Null when the component has no discriminator attribute.
                     */
                    @XmlAttribute(name = "discriminator")
                    protected String discriminator;

                    public String getName() {
                        return name;
                    }

                    public String getReconfigurable() {
                        return reconfigurable;
                    }

                    public String getDiscriminator() {
                        return discriminator;
                    }
                }
            }

            /**
             * The resource type this one depends on and the kind of dependency (a
             * ServiceResourceTypeDependency.DependencyType name).
             */
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "")
            public static class Depends {

                /**
                 * The element text names the resource type depended on, and the type attribute
                 * gives the kind.
                 */
                @XmlValue
                protected String value;

                @XmlAttribute(name = "type")
                protected String type;

                public String getValue() {
                    return value;
                }

                public String getType() {
                    return type;
                }
            }

            /**
             * The names of the usage types a resource type generates.
             */
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "")
            public static class Generates {

                /**
                 * Each usage element's text becomes one entry, in document order.
                 */
                @XmlElement(name = "usage")
                protected List<String> usage;

                /** The live list: never null. */
                public List<String> getUsage() {
                    if (usage == null) {
                        usage = new ArrayList<String>();
                    }
                    return usage;
                }
            }
        }

        /**
         * A usage type: its name, the resource it clones, its unit of measure and its discriminators.
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class UsageType {

            @XmlAttribute(name = "name")
            protected String name;

            /**
             * Null when the usage type has no clone attribute.
             */
            @XmlAttribute(name = "clone")
            protected String clone;

            @XmlAttribute(name = "uom")
            protected String uom;

            /**
             * The field is named content, but it collects the repeated discriminator elements.
             * getContent() returns their texts in document order.
             */
            @XmlElement(name = "discriminator")
            protected List<String> content;

            public String getName() {
                return name;
            }

            public String getClone() {
                return clone;
            }

            public String getUom() {
                return uom;
            }

            /** The live list: never null. */
            public List<String> getContent() {
                if (content == null) {
                    content = new ArrayList<String>();
                }
                return content;
            }
        }

        /**
         * A unit of measure as the service reports it, whether it is monthly, and its scales.
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class Uom {

            @XmlAttribute(name = "raw")
            protected String raw;

            /**
             * A Boolean wrapper, so an absent attribute gives null. Unboxing isMonthly() in an if
             * or into a boolean then throws NullPointerException.
             */
            @XmlAttribute(name = "monthly")
            protected Boolean monthly;

            @XmlElement(name = "scale")
            protected List<Scale> scale;

            public String getRaw() {
                return raw;
            }

            /**
             * May return null, as the monthly field notes.
             */
            public Boolean isMonthly() {
                return monthly;
            }

            /** The live list: never null. */
            public List<Scale> getScale() {
                if (scale == null) {
                    scale = new ArrayList<Scale>();
                }
                return scale;
            }

            /**
             * A scale of a unit of measure: its name, its conversion factor from the raw unit, and whether
             * it is the default and monthly.
             */
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "")
            public static class Scale {

                @XmlAttribute(name = "name")
                protected String name;

                /**
                 * Kept as text. Callers parse it, and nothing here checks it is numeric.
                 */
                @XmlAttribute(name = "conversionFactor")
                protected String conversionFactor;

                /**
                 * The XML attribute is "default". The field is named defaultScale because default
                 * is a Java keyword, and the getter is isDefault().
                 */
                @XmlAttribute(name = "default")
                protected Boolean defaultScale;

                @XmlAttribute(name = "monthly")
                protected Boolean monthly;

                public String getName() {
                    return name;
                }

                public String getConversionFactor() {
                    return conversionFactor;
                }

                /**
                 * May return null when the attribute is absent. Unboxing it then throws
                 * NullPointerException.
                 */
                public Boolean isDefault() {
                    return defaultScale;
                }

                /**
                 * May return null when the attribute is absent. Unboxing it then throws
                 * NullPointerException.
                 */
                public Boolean isMonthly() {
                    return monthly;
                }
            }
        }

        /**
         * A filter (discriminator) of the service's usage.
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class Filter {

            @XmlAttribute(name = "name")
            protected String name;

            public String getName() {
                return name;
            }
        }
    }

    /**
     * The roles (authorities) the service adds to the portal.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Roles {

        /**
         * Repeated role elements sit directly under roles, in document order.
         */
        @XmlElement(name = "role")
        protected List<Role> role;

        /** The live list: never null. */
        public List<Role> getRole() {
            if (role == null) {
                role = new ArrayList<Role>();
            }
            return role;
        }

        /**
         * A role: its authority name and the name of its security context scope.
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class Role {

            @XmlAttribute(name = "name")
            protected String name;

            /**
             * Stored as given. Nothing here checks the scope name against any known set.
             */
            @XmlAttribute(name = "scope")
            protected String scope;

            public String getName() {
                return name;
            }

            public String getScope() {
                return scope;
            }
        }
    }

    /**
     * The account control properties of the service.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class AccountControls {

        @XmlElement(name = "property")
        protected List<Property> property;

        /** The live list: never null. */
        public List<Property> getProperty() {
            if (property == null) {
                property = new ArrayList<Property>();
            }
            return property;
        }

        /**
         * An account control property: its id, type, validation (JSON) and whether its value must be unique.
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class Property {

            @XmlAttribute(name = "id")
            protected String id;

            @XmlAttribute(name = "type")
            protected String type;

            /**
             * Kept as text, not a Boolean. An absent attribute gives null.
             */
            @XmlAttribute(name = "unique")
            protected String unique;

            @XmlElement(name = "validation")
            protected String validation;

            public String getId() {
                return id;
            }

            public String getType() {
                return type;
            }

            public String getUnique() {
                return unique;
            }

            public String getValidation() {
                return validation;
            }
        }
    }
}
