/*
 * Serializes API result objects to an XML string with StAX. The output is a root element that
 * holds an optional count and then the payload, which may be a List, a Set, a CollectionResponse
 * or a single entity. Collections become a wrapper element, and each of their items goes through
 * the recursive browseObject. That method walks an entity's model properties, writes scalars,
 * enums, dates and collections as child elements, and recurses into nested entities. A dotted
 * level path of nested field names is passed down the recursion; together with the comma-separated
 * expand list, it decides at each entity whether the full or the minimal form is written. Element
 * names, the property lists, the step choice and the getter calls all come from the inherited base
 * class.
 */
package com.galvedex.internal.service.impl;

import com.cyralio.api.model.Models;
import com.galvedex.api.response.CollectionResponse;
import com.galvedex.model.Configuration;
import com.galvedex.model.EntityBase;

import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.ReflectionUtils;

/**
 * The Class XmlAPIResponseGeneratorServiceImpl.
 */
@Service("xmlApiResponseGeneratorService")
public class XmlAPIResponseGeneratorServiceImpl extends BaseAPIResponseGeneratorService
{

    /**
     * logger
     **/
    private static Logger       logger      = Logger.getLogger(JsonAPIResponseGeneratorServiceImpl.class);

    /** The Constant COUNT. */
    private static final String COUNT       = "count";

    /**
     * Entry point that builds the complete XML document for obj by delegating to the private
     * browseObject overload. It returns that method's string unchanged, so any failure there shows
     * up as incomplete or empty text rather than as an exception.
     */
    @Override
    @Transactional
    public String mapObject(Object obj, String className, int count, String... expand)
    {
        logger.debug("Mapping to XML started for " + className);
        return browseObject(obj, className, count, expand).toString();
    }

    /**
     * Browse object.
     * 
     * @param obj
     *            the obj
     * @param className
     *            the class name
     * @param count
     *            the count, written only when not negative
     * @param expand
     *            the expand
     * @return the string
     */
    private String browseObject(Object obj, String className, int count, String... expand)
    {
        // Every element of the document is written into this in-memory buffer, and the buffer's
        // content is the method's result.
        StringWriter sw = new StringWriter();
        XMLStreamWriter xsw = null;
        try {
            xsw = XMLOutputFactory.newInstance().createXMLStreamWriter(sw);
            xsw.writeStartDocument();
            // The root element wraps both the optional count and the payload. It is closed at the
            // end of the try block, after everything nested inside it has been closed.
            xsw.writeStartElement("root");

            // Any negative count suppresses the element, but zero is still written, for example as
            // <count>0</count>.
            if (count > -1) {
                xsw.writeStartElement(COUNT);
                xsw.writeCharacters(count + "");
                xsw.writeEndElement();
            }

            // When either className or obj is null, the root element holds at most the count
            // element.
            if (className != null && obj != null) {
                String[] accessArray = new String[0];
                // The wrapper and item element names are both looked up by className. Every item
                // in the collection therefore shares one item name.
                String outerObjectName = listNameMap.get(className);
                String innerObjectName = itemNameMap.get(className);
                // Only the first expand entry is used, and it is split on commas. For example,
                // "owner,owner.address" becomes the two paths "owner" and "owner.address".
                if (expand != null && expand.length > 0 && StringUtils.isNotBlank(expand[0])) {
                    accessArray = expand[0].split(",");
                }

                // The instanceof tests run in order, so a List or Set is never treated as a
                // CollectionResponse. The casts are unchecked: the element type is checked only
                // when the loops in the list and set methods take each item as an EntityBase, and
                // a non-entity element throws ClassCastException there.
                if (obj instanceof List<?>) {
                    List<? extends EntityBase> entityList = (List<? extends EntityBase>) obj;
                    browseListObject(xsw, entityList, "", outerObjectName, innerObjectName, accessArray);
                }
                else if (obj instanceof Set<?>) {
                    Set<? extends EntityBase> entitySet = (Set<? extends EntityBase>) obj;
                    browseSetObject(xsw, entitySet, "", outerObjectName, innerObjectName, accessArray);
                }
                else if (obj instanceof CollectionResponse<?>) {
                    browseCollectionResponse(xsw, (CollectionResponse<?>) obj, outerObjectName, innerObjectName,
                            accessArray);
                }
                else {
                    // A single object is written with the top-level empty path, so at its top the
                    // expand paths are matched against bare field names.
                    browseObject(xsw, obj, "", innerObjectName, accessArray);
                }
            }
            xsw.writeEndElement();
            xsw.writeEndDocument();
            xsw.close();
        }
        catch (XMLStreamException e) {
            e.printStackTrace();
        }
        catch (FactoryConfigurationError e) {
            e.printStackTrace();
        }
        return sw.toString();
    }

    /**
     * Browse list object.
     * 
     * @param xsw
     *            the xsw
     * @param listEntityBases
     *            the list entity bases
     * @param level
     *            the level
     * @param outerObjectName
     *            the outer object name
     * @param innerObjectName
     *            the inner object name
     * @param accessArray
     *            the access array
     * @throws XMLStreamException
     *             the xML stream exception
     */
    private void browseListObject(XMLStreamWriter xsw, List<? extends EntityBase> listEntityBases, String level,
            String outerObjectName, String innerObjectName, String[] accessArray) throws XMLStreamException
    {
        // One wrapper element is written for the whole list. An empty list still produces the
        // wrapper, just with no children.
        xsw.writeStartElement(outerObjectName);
        int count = listEntityBases.size();
        if (count > 0) {
            for (EntityBase entityBase : listEntityBases) {
                // Every item is written at the same level path, so all items of one collection get
                // the same full or minimal choice.
                browseObject(xsw, entityBase, level, innerObjectName, accessArray);
            }
        }
        xsw.writeEndElement();
    }

    /**
     * Browse collection response.
     * 
     * @param xsw
     *            the xsw
     * @param responseObj
     *            the response obj
     * @param outerObjectName
     *            the outer object name
     * @param innerObjectName
     *            the inner object name
     * @param accessArray
     *            the access array
     * @throws XMLStreamException
     *             the xML stream exception
     */
    private void browseCollectionResponse(XMLStreamWriter xsw, CollectionResponse<?> responseObj, String outerObjectName,
            String innerObjectName, String[] accessArray) throws XMLStreamException
    {
        Object obj = responseObj.getCollectionResponse();
        Field[] fields = new Field[0];
        // Only a subclass of CollectionResponse has its extra fields written. getDeclaredFields
        // returns just the concrete class's own fields, so inherited fields never appear as
        // elements here.
        if (!CollectionResponse.class.equals(responseObj.getClass())) {
            fields = responseObj.getClass().getDeclaredFields();
        }
        for (Field field : fields) {
            xsw.writeStartElement(field.getName());
            // Each declared field is read through its getter; a null value leaves the element
            // empty.
            Object value = invokeGetterMethod(responseObj, field.getName());
            if (value != null) {
                xsw.writeCharacters(value.toString());
            }
            xsw.writeEndElement();
        }
        // Names set on the response override the map-derived ones. For example, a response whose
        // list name is "items" and whose item name is blank uses "items" for the wrapper and keeps
        // innerObjectName for each item.
        String listName = StringUtils.isNotBlank(responseObj.getCollectionListName())
                ? responseObj.getCollectionListName() : outerObjectName;
        String itemName = StringUtils.isNotBlank(responseObj.getCollectionItemName())
                ? responseObj.getCollectionItemName() : innerObjectName;
        // When the wrapped collection is neither a List nor a Set, including when it is null, only
        // the field elements above are written.
        if (obj instanceof List<?>) {
            List<? extends EntityBase> entiList = (List<? extends EntityBase>) obj;
            browseListObject(xsw, entiList, "", listName, itemName, accessArray);
        }
        else if (obj instanceof Set<?>) {
            Set<? extends EntityBase> entiList = (Set<? extends EntityBase>) obj;
            browseSetObject(xsw, entiList, "", listName, itemName, accessArray);
        }

    }

    /**
     * Browse set object.
     * 
     * @param xsw
     *            the xsw
     * @param listEntityBases
     *            the list entity bases
     * @param level
     *            the level
     * @param outerObjectName
     *            the outer object name
     * @param innerObjectName
     *            the inner object name
     * @param accessArray
     *            the access array
     * @throws XMLStreamException
     *             the xML stream exception
     */
    private void browseSetObject(XMLStreamWriter xsw, Set<? extends EntityBase> listEntityBases, String level,
            String outerObjectName, String innerObjectName, String[] accessArray) throws XMLStreamException
    {
        // Mirrors the list version; the items come out in the set's own iteration order.
        xsw.writeStartElement(outerObjectName);
        int count = listEntityBases.size();
        if (count > 0) {
            for (EntityBase entityBase : listEntityBases) {
                browseObject(xsw, entityBase, level, innerObjectName, accessArray);
            }
        }
        xsw.writeEndElement();
    }

    /**
     * Browse object.
     * 
     * @param xsw
     *            the xsw
     * @param obj
     *            the obj
     * @param level
     *            the level
     * @param objectName
     *            the object name
     * @param accessArray
     *            the access array
     * @throws XMLStreamException
     *             the xML stream exception
     */
    @SuppressWarnings("unchecked")
    private void browseObject(XMLStreamWriter xsw, Object obj, String level, String objectName, String[] accessArray)
            throws XMLStreamException
    {
        // The element opened here is closed at the end of the method on both the minimal and the
        // full path, which keeps the document balanced through the recursion.
        xsw.writeStartElement(objectName);
        // The current dotted path and the expand paths decide whether this entity gets the reduced
        // property set or the full one.
        Steps nextStep = getNextStep(level, accessArray);
        if (nextStep == Steps.MINIMAL) {
            minimalForm(xsw, obj);
        }
        else {
            // The full form asks for the property list of the object itself, and each property
            // name serves as both the lookup key and the element name.
            List<Models.Model.Property> propertyList = getPropertyList(obj, true);
            if (propertyList != null) {
                for (Models.Model.Property property : propertyList) {
                    String fieldName = property.getName();
                    String apiVariableName = property.getName();

                    String fieldType = "primitive"; // default type
                    // Access Field and Data
                    Field field = null;
                    Object innerObject = null;
                    try {
                        // Spring's findField also searches superclasses, and setAccessible lets
                        // private fields be read directly.
                        field = ReflectionUtils.findField(obj.getClass(), fieldName);
                        if (field == null) {
                            innerObject = invokeGetterMethod(obj, fieldName);
                        }
                        else {
                            field.setAccessible(true);
                            innerObject = field.get(obj);
                        }
                        // A null field value falls back to the getter. Only when both give null is
                        // an empty element written and the property skipped.
                        if (innerObject == null) {
                            innerObject = invokeGetterMethod(obj, fieldName);
                            if (innerObject == null) {
                                xsw.writeEmptyElement(apiVariableName);
                                continue;
                            }
                        }
                        // The kind of property is decided from the runtime class of the value, not
                        // from its declared type.
                        fieldType = getFieldTypeName(innerObject.getClass());
                    }
                    catch (IllegalArgumentException e) {
                        continue;
                    }
                    catch (IllegalAccessException e) {
                        continue;
                    }

                    // A property with no type name is skipped. A type name that matches none of
                    // the branches below also writes nothing.
                    if (fieldType == null ) {
                    	continue;}
                    // Start processing outer field according to Steps
                    if (fieldType.equalsIgnoreCase(EntityBase.class.getSimpleName())) {
                        // Builds the dotted path for the nested entity. For example, level "" with
                        // field "owner" gives "owner", and level "owner" with field "address"
                        // gives "owner.address".
                        String newLevel = level + "." + fieldName;
                        if (level.length() == 0) {
                            newLevel = fieldName;
                        }
                        browseObject(xsw, innerObject, newLevel, apiVariableName, accessArray);
                    }
                    else if (fieldType.equalsIgnoreCase("list")) {

                    	// For an empty list the empty element is written here, and the re-read
                    	// below then finds size 0 and continues. The result is exactly one empty
                    	// element.
                    	if (((List<?>)innerObject).size() == 0) {
                            xsw.writeEmptyElement(apiVariableName);
                    	}
                        String listInnerPropertyName = "primitive"; // default
                                                                    // type
                        try {
                            // This reads the field directly when one was found, and otherwise uses
                            // the value returned by the getter.
                            List<? extends Object> listObject = (List<? extends Object>) (field != null ? field.get(obj) : innerObject);
                            if (listObject != null && listObject.size() > 0) {
                                // The item kind is taken from the first element only, so a mixed
                                // list is handled as whatever its first element is.
                                listInnerPropertyName = getFieldTypeName(listObject.get(0).getClass());
                            }
                            else {
                                continue;
                            }
                        }
                        catch (IllegalArgumentException e1) {
                            e1.printStackTrace();
                        }
                        catch (IllegalAccessException e1) {
                            e1.printStackTrace();
                        }
                        // A list of entities becomes a wrapper holding one child per item, named
                        // by the property's inner property. Any other list, or one whose re-read
                        // failed, is written as the collection's toString text.
                        if (EntityBase.class.getSimpleName().equals(listInnerPropertyName)) {
                            String newLevel = level + "." + fieldName;
                            if (level.length() == 0) {
                                newLevel = fieldName;
                            }
                            browseListObject(xsw, (List<? extends EntityBase>) innerObject, newLevel,
                                    apiVariableName, property.getInnerProperty().getName(), accessArray);
                        }
                        else {
                            xsw.writeStartElement(apiVariableName);
                            xsw.writeCharacters(innerObject.toString());
                            xsw.writeEndElement();
                        }
                    }
                    else if (fieldType.equalsIgnoreCase("set")) {
                    	// Empty sets are handled the same way as empty lists: one empty element,
                    	// then the property is skipped.
                    	if (((Set<?>) innerObject).size() == 0) {
                            xsw.writeEmptyElement(apiVariableName);
                    	}
                        String setInnerPropertyName = "primitive"; // default
                                                                   // type
                        try {
                            Set<? extends Object> setObj = (Set<? extends Object>) (field != null ? field.get(obj) : innerObject);
                            Iterator<?> itr = setObj.iterator();
                            if (itr.hasNext()) {
                                // The item kind comes from whichever element the set's iterator
                                // yields first.
                                setInnerPropertyName = getFieldTypeName(setObj.iterator().next().getClass());
                            }
                            else {
                                continue;
                            }
                        }
                        catch (IllegalArgumentException e1) {
                            e1.printStackTrace();
                        }
                        catch (IllegalAccessException e1) {
                            e1.printStackTrace();
                        }
                        if (setInnerPropertyName.equals(EntityBase.class.getSimpleName())) {
                            String newLevel = level + "." + fieldName;
                            if (level.length() == 0) {
                                newLevel = fieldName;
                            }
                            browseSetObject(xsw, (Set<? extends EntityBase>) innerObject, newLevel, apiVariableName,
                                    property.getInnerProperty().getName(), accessArray);
                        }
                        else {
                            xsw.writeStartElement(apiVariableName);
                            xsw.writeCharacters(innerObject.toString());
                            xsw.writeEndElement();
                        }
                    }
                    else if (fieldType.equalsIgnoreCase("primitive") || fieldType.equalsIgnoreCase("Enum")) {
                        xsw.writeStartElement(apiVariableName);
                        xsw.writeCharacters(innerObject.toString());
                        xsw.writeEndElement();
                    }
                    else if (fieldType.equalsIgnoreCase("date")) {
                        // The date pattern is read from configuration for each date value and used
                        // to format it before it is written as text.
                        Configuration datePattern = configurationService
                                .locateConfigurationByName("com.pelvaro.cpbm.api.date.format");
                        SimpleDateFormat sdf = new SimpleDateFormat(datePattern.getValue());
                        innerObject = sdf.format(innerObject);
                        xsw.writeStartElement(apiVariableName);
                        xsw.writeCharacters(innerObject.toString());
                        xsw.writeEndElement();
                    }
                }
            }
        }
        xsw.writeEndElement();
    }

    /**
     * Minimal form.
     * 
     * @param xsw
     *            the xsw
     * @param obj
     *            the obj
     * @throws XMLStreamException
     *             the xML stream exception
     */
    private void minimalForm(XMLStreamWriter xsw, Object obj) throws XMLStreamException
    {
        // The minimal form asks for the class's property list with false as the flag, and it reads
        // every value through its getter only.
        List<Models.Model.Property> propertyList = getPropertyList(obj.getClass(), false);
        if (propertyList != null) {
            for (Models.Model.Property property : propertyList) {
                String fieldName = property.getName();
                String apiVarribleName = property.getName();

                Object innerObject = null;
                try {
                    innerObject = invokeGetterMethod(obj, fieldName);
                }
                catch (IllegalArgumentException e) {
                    logger.error("Exception", e);
                }
                if (innerObject == null) {
                    xsw.writeEmptyElement(apiVarribleName);
                }
                else if (EntityBase.class.isAssignableFrom(innerObject.getClass())) {
                    continue;
                }
                else {
                    // Dates use the same configured pattern as in the full form.
                    if (Date.class.isAssignableFrom(innerObject.getClass())) {
                        Configuration datePattern = configurationService
                                .locateConfigurationByName("com.pelvaro.cpbm.api.date.format");
                        SimpleDateFormat sdf = new SimpleDateFormat(datePattern.getValue());
                        innerObject = sdf.format(innerObject);
                    }

                    xsw.writeStartElement(apiVarribleName);
                    xsw.writeCharacters(innerObject.toString());
                    xsw.writeEndElement();
                }
            }
        }
    }
}
