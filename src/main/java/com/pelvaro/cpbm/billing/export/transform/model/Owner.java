/*
 * Turns a platform User into an XML element holding its uuid, name, username and custom fields,
 * written in that order. The no-argument constructor is there for JAXB. The User constructor
 * copies the three strings and turns the user's custom field map into a list of name/value
 * entries.
 */
package com.pelvaro.cpbm.billing.export.transform.model;

import com.galvedex.model.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.collections.MapUtils;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "uuid", "name", "username", "customFieldInfos"})
public class Owner {
	@XmlElement(name = "Uuid", required = true)
	protected String uuid;
	@XmlElement(name = "Name", required = true)
	protected String name;
	@XmlElement(name = "Username", required = true)
	protected String username;
    // The list has no getter or setter. Only the User constructor fills it, and JAXB reads the
    // field directly, writing one CustomField element per entry.
    @XmlElement(name = "CustomField")
	private final List<CustomFieldInfo> customFieldInfos = new ArrayList<CustomFieldInfo>();

	public Owner(){}
	public Owner(User owner){
		this.uuid = owner.getUuid();
		this.username = owner.getUsername();
		this.name = owner.getName();
        // isNotEmpty is false for a null map as well as an empty one, so both cases write no
        // CustomField elements. Otherwise each entry becomes one CustomFieldInfo, in the map's
        // iteration order.
        if (MapUtils.isNotEmpty(owner.getCustomFieldMap())) {
        	for (Map.Entry<String, String> entry : owner.getCustomFieldMap().entrySet()) {
        		customFieldInfos.add(new CustomFieldInfo(entry.getKey(), entry.getValue()));
        	}
        }
	}
	public String getUuid() {
		return uuid;
	}

	public void setUuid(String value) {
		this.uuid = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String value) {
		this.username = value;
	}
	
}
