package com.galvedex.internal.service.impl;

import com.cyralio.api.model.Models;
import com.galvedex.api.response.CollectionResponse;
import com.galvedex.model.Configuration;
import com.galvedex.model.EntityBase;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.sf.json.JSONObject;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;
import org.springframework.util.ReflectionUtils;

@Service("jsonApiResponseGeneratorService")
public class JsonAPIResponseGeneratorServiceImpl extends BaseAPIResponseGeneratorService {

    private static Logger logger = Logger.getLogger(JsonAPIResponseGeneratorServiceImpl.class);

    private static final String COUNT = "count";

    public String mapObject(Object obj, String className, int count, String... expand) {
        logger.debug("Mapping to Json started for " + className);
        // Calling method to browse java object and make json string.
        JSONObject jsonObject = browseObject(obj, className, count, expand);
        return jsonObject.toString();
    }

    private JSONObject browseObject(Object obj, String className, int count, String... expand) {
        JSONObject outerjJsonObject = new JSONObject();
        // Add count if it is applicable.
        if ((count > -1)) {
            outerjJsonObject.accumulate(COUNT, count);
        }
        // Checking object and className for null.
        if ((obj == null) || (className == null)) {
            return outerjJsonObject;
        }
        String[] accessArray = new String[0];
        // Checking outer and inner object name in configuration map.
        String outerObjectName = listNameMap.get(className);
        String innerObjectName = itemNameMap.get(className);

        // Checking access filter.
        if ((expand != null) && (expand.length > 0) && (StringUtils.isNotBlank(expand[0]))) {
            accessArray = expand[0].split(",");
        }

        // Calling respective method for list,set , or collectionResponse.
        if (obj instanceof List<?>) {
            List<? extends EntityBase> entityList = (List) obj;
            return browseListObject(entityList, "", outerObjectName, innerObjectName, outerjJsonObject, accessArray);
        }
        if (obj instanceof Set) {
            Set<? extends EntityBase> entitySet = (Set) obj;
            return browseSetObject(entitySet, "", outerObjectName, innerObjectName, outerjJsonObject, accessArray);
        }
        if (obj instanceof CollectionResponse<?>) {
            return browseCollectionResponse((CollectionResponse<?>) obj, outerObjectName, innerObjectName, accessArray,
                    outerjJsonObject);
        }
        JSONObject jsonObject = new JSONObject();
        // Calling browseObject of single object.
        jsonObject = browseObject(obj, "", innerObjectName, jsonObject, accessArray);
        return jsonObject;
    }

    /**
     * Repeated accumulate under one key turns the value into a JSON array, so several entities
     * come out as an array of objects. A single accumulate would store a lone object, which is why
     * one element is written as a bracketed string instead.
     */
    @SuppressWarnings({ "unused" })
    private JSONObject browseListObject(List<? extends EntityBase> listEntityBases, String level,
            String outerObjectName, String innerObjectName, JSONObject outerJsonObject, String[] accessArray) {
        // Element objects get a blank name, so each one is its own property map rather than being
        // nested under a key.
        int count = listEntityBases.size();
        if (count > 1) {
            for (EntityBase entityBase : listEntityBases) {
                JSONObject jsonObject = new JSONObject();
                jsonObject = browseObject(entityBase, level, "", jsonObject, accessArray);
                outerJsonObject.accumulate(outerObjectName, jsonObject);
            }
        } else if (count == 1) {
            EntityBase entityBase = listEntityBases.get(0);
            JSONObject jsonObject = new JSONObject();
            jsonObject = browseObject(entityBase, level, "", jsonObject, accessArray);
            outerJsonObject.accumulate(outerObjectName, "[" + jsonObject.toString() + "]");

        } else if (count == 0) {
            // An empty list still produces the key, holding the string "[]".
            outerJsonObject.accumulate(outerObjectName, "[]");
        }
        return outerJsonObject;
    }

    private JSONObject browseCollectionResponse(CollectionResponse<?> responseObj, String outerObjectName,
            String innerObjectName, String[] accessArray, JSONObject outerjJsonObject) {
        // Checking List name.
        String listName = (StringUtils.isNotBlank(responseObj.getCollectionListName())) ? responseObj
                .getCollectionListName() : outerObjectName;
        // Checking Item name.
        String itemName = (StringUtils.isNotBlank(responseObj.getCollectionItemName())) ? responseObj
                .getCollectionItemName() : innerObjectName;
        Object obj = responseObj.getCollectionResponse();
        Field[] fields = new Field[0];
        // If CollectionResponse reflection not call as it has no fields.
        if(!CollectionResponse.class.equals(responseObj.getClass())) {
          fields = responseObj.getClass().getDeclaredFields();
        }
        // Set field and its corresponding values to Json response.
        for (Field field : fields) {
            outerjJsonObject.accumulate(field.getName(), invokeGetterMethod(responseObj,
                    field.getName()));
        }
        // Call respective method for a list collection.
        if (obj instanceof List<?>) {
            List<? extends EntityBase> entiList = (List) obj;
            return browseListObject(entiList, "", listName, itemName, outerjJsonObject, accessArray);
        }
        // Call respective method for a set collection.
        if (obj instanceof Set) {
            Set<? extends EntityBase> entiList = (Set) obj;
            return browseSetObject(entiList, "", listName, itemName, outerjJsonObject, accessArray);
        }
        
        // A payload that is neither a List nor a Set adds nothing beyond the extra fields.
        return outerjJsonObject;
    }

    /**
     * This mirrors browseListObject; a set has no index, so the single element is taken from the
     * iterator.
     */
    @SuppressWarnings("unused")
    private JSONObject browseSetObject(Set<? extends EntityBase> listEntityBases, String level,
            String outerObjectName, String innerObjectName, JSONObject outerJsonObject, String[] accessArray) {

        int count = listEntityBases.size();
        // iterate set objects if count more than 1.
        if (count > 1) {
            for (EntityBase entityBase : listEntityBases) {
                JSONObject jsonObject = new JSONObject();
                jsonObject = browseObject(entityBase, level, "", jsonObject, accessArray);
                outerJsonObject.accumulate(outerObjectName, jsonObject);
            }
        } else if (count == 1) {
            // If count is one, take single element from set and convert it to array.
            EntityBase entityBase = listEntityBases.iterator().next();
            JSONObject jsonObject = new JSONObject();
            jsonObject = browseObject(entityBase, level, "", jsonObject, accessArray);
            outerJsonObject.accumulate(outerObjectName, "[" + jsonObject.toString() + "]");
        } else {
            // If the set is empty, an empty array is added.
            outerJsonObject.accumulate(outerObjectName, "[]");
        }
        return outerJsonObject;
    }

    private JSONObject browseObject(Object obj, String level, String objectName, JSONObject jsonObject,
            String[] accessArray) {
        // The dotted path in level, checked against the expand list, decides whether this object
        // is rendered in full or only in its minimal form.
        Steps nextStep = getNextStep(level, accessArray);
        // create json object for inner object.
        JSONObject innerJsonObject = new JSONObject();
        // If level eligible for minimalForm, call minimalForm to make object in minimal format.
        if (nextStep == Steps.MINIMAL) {
            innerJsonObject = minimalForm(obj, innerJsonObject);
        } else {
            // Null properties are written as explicit nulls rather than dropped, so clients always
            // see every key.
            List<Models.Model.Property> propertyList = getPropertyList(obj, true);
            if (propertyList != null) {
            for (Models.Model.Property property : propertyList) {
                String fieldName = property.getName();
                String apiVariableName = property.getName();
                String fieldType = "primitive";
                Field field = null;
                Object innerObject = null;
                try {
                    // Get field object through reflection.
                    field = ReflectionUtils.findField(obj.getClass(), fieldName);
                    if (field == null) {
                      innerObject = invokeGetterMethod(obj, fieldName);
                    } else {
                      field.setAccessible(true);
                      // Get field value through field.get().
                      innerObject = field.get(obj);
                    }
                    // If inner object obtained by field.get is null try to obtain it from getter method. 
                    if (innerObject == null) {                        
                        innerObject = invokeGetterMethod(obj, fieldName);
                        if (innerObject == null) {
                            innerJsonObject.accumulate(apiVariableName, null);
                            continue;
                        }
                    }
                    // The type category decides the branch below; a null category means the type
                    // is not mapped, and the property is skipped.
                    fieldType = getFieldTypeName(innerObject.getClass());
                } catch (IllegalArgumentException e) {
                    continue;
                } catch (IllegalAccessException e) {
                    continue;
                }
                // if type not exist in hierarchy skip field.
                if (fieldType == null) {
                    continue;
                }
                // Checking fields types and calling respective method for those type.
                if (fieldType.equalsIgnoreCase("EntityBase")) {
                    // Calling existing browseObject recursively for EntityBase type to make json
                    // string.
                    String newLevel = level + "." + fieldName;
                    if (level.length() == 0) {
                        newLevel = fieldName;
                    }
                    innerJsonObject = browseObject(innerObject, newLevel, apiVariableName, innerJsonObject,
                            accessArray);
                    // If type is list, browse entity elements, otherwise put the list as it is.
                } else if (fieldType.equalsIgnoreCase("list")) {
                    // An empty list writes "[]" and then returns at the size check below, so no
                    // second value is added under the key.
                    if (((List<?>) innerObject).size() == 0) {
                        innerJsonObject.accumulate(apiVariableName, "[]");
                    }
                    String listInnerPropertyName = "primitive";
                    try {
                        // The element type is taken from the first element only, so mixed lists
                        // are treated according to that element.
                        List<?> listObject = ((List<?>) (field == null ? innerObject : field.get(obj)));
                        if ((listObject != null) && (listObject.size() > 0)) {
                            listInnerPropertyName = getFieldTypeName(listObject.get(0).getClass());
                        } else {
                            continue;
                        }
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                    if ("EntityBase".equals(listInnerPropertyName)) {
                        // Calling existing browse list method to iterate list of object and making
                        // json response.
                        String newLevel = level + "." + fieldName;
                        if (level.length() == 0) {
                            newLevel = fieldName;
                        }
                        // Entity lists are expanded under the property name, and each element is
                        // rendered at the child path.
                        innerJsonObject = browseListObject((List) innerObject, newLevel, apiVariableName, "",
                                innerJsonObject, accessArray);
                    } else {
                        // Placing object to json object with api variable name.
                        innerJsonObject.accumulate(apiVariableName, (List<?>) innerObject);
                    }
                    // If type is set, browse entity elements, otherwise put the set as it is.
                } else if (fieldType.equalsIgnoreCase("set")) {
                    // Like the list branch, an empty set writes "[]" once and then skips to the
                    // next property.
                    if (((Set<?>) innerObject).size() == 0) {
                        innerJsonObject.accumulate(apiVariableName, "[]");
                    }
                    String setInnerPropertyName = "primitive";
                    try {
                        Object setValue = (field == null) ? null : field.get(obj);
                        Set<?> setObj = (Set<?>) (setValue != null ? setValue : innerObject);
                        Iterator<?> itr = setObj.iterator();
                        if (itr.hasNext()) {
                            setInnerPropertyName = getFieldTypeName(setObj.iterator().next().getClass());
                        } else {
                            continue;
                        }
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                    if (setInnerPropertyName.equals("EntityBase")) {
                        // Calling existing browse set method to iterate set of object and making
                        // json response.
                        String newLevel = level + "." + fieldName;
                        if (level.length() == 0) {
                            newLevel = fieldName;
                        }
                        innerJsonObject = browseSetObject((Set<? extends EntityBase>) innerObject,
                                newLevel, apiVariableName, "", innerJsonObject, accessArray);
                    } else {
                        // Placing object to json object with api variable name.
                        innerJsonObject.accumulate(apiVariableName, (Set<?>) innerObject);
                    }
                    // If type is primitive and Enum put it directly to json object.
                } else if (fieldType.equalsIgnoreCase("primitive") || fieldType.equalsIgnoreCase("Enum")) {
                	// Properties named in CONFIGURATION_IN_JSON hold structured values and are
                	// converted to a nested JSON object instead of a scalar.
                	if (ArrayUtils.contains(CONFIGURATION_IN_JSON, fieldName)) {
                		JSONObject configPropertyMap = JSONObject.fromObject(innerObject);
                		innerJsonObject.accumulate(apiVariableName, configPropertyMap);
                	} else {
                		innerJsonObject.accumulate(apiVariableName, innerObject);
                	}
                } else if (fieldType.equalsIgnoreCase("date")) {
                    // The date format is read from configuration on every date value, so a change
                    // to the pattern takes effect without a restart.
                    Configuration datePattern = configurationService.locateConfigurationByName("com.pelvaro.cpbm.api.date.format");
                    SimpleDateFormat sdf = new SimpleDateFormat(datePattern.getValue());
                    innerObject = sdf.format(innerObject);
                    innerJsonObject.accumulate(apiVariableName, innerObject);
                }
            }
            }
        }
        // If an object name is given, the inner object is put under that name.
        if (StringUtils.isNotBlank(objectName)) {
            jsonObject.accumulate(objectName, innerJsonObject);
            // Otherwise the inner object itself is returned.
        } else {
            jsonObject = innerJsonObject;
        }
        return jsonObject;
    }

    /**
     * Minimal form reads the reduced property list of the class through getters only. Nested
     * entities are omitted, and every value is written as its string form.
     */
    private JSONObject minimalForm(Object obj, JSONObject innerJsonObject) {

        List<Models.Model.Property> propertyList = getPropertyList(obj.getClass(), false);
        if (propertyList == null) {
            return innerJsonObject;
        }
        for (Models.Model.Property property : propertyList) {
            String fieldName = property.getName();

            String apiVarribleName = property.getName();
            Object innerObject = null;
            try {
                // Values are read through the getter method.
                innerObject = invokeGetterMethod(obj, fieldName);
            } catch (IllegalArgumentException e) {
                // A failed getter is logged and treated as null, so the key is still emitted, with
                // a null value.
                logger.error("Exception", e);
            }
            if (innerObject == null) {
                innerJsonObject.accumulate(apiVarribleName, null);
                continue;
            }
            // Nested entities are skipped in minimal form.
            if (EntityBase.class.isAssignableFrom(innerObject.getClass())) {
                continue;
            } else if (Date.class.isAssignableFrom(innerObject.getClass())) {
                Configuration datePattern = configurationService.locateConfigurationByName("com.pelvaro.cpbm.api.date.format");
                SimpleDateFormat sdf = new SimpleDateFormat(datePattern.getValue());
                innerObject = sdf.format(innerObject);
            }
            // Values are put as strings.
            innerJsonObject.accumulate(apiVarribleName, innerObject.toString());
        }
        return innerJsonObject;
    }

}
