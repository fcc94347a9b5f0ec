/*
 * Loads an email template by name and locale. When the requested locale has no row, it falls back
 * to the en_US version.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.EmailTemplates;
import com.galvedex.persistence.EmailTemplatesDAO;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository("EmailTemplates")
public class EmailTemplatesDAOImpl extends GenericHibernateDAO<EmailTemplates> implements EmailTemplatesDAO {

	public EmailTemplates findTemplateNameByLocale(String templateName, String locale){

		Map<String, Object> conditions = new HashMap<String, Object>();
		EmailTemplates t = null;

		conditions.put("templateName", templateName);
		// A null locale throws NullPointerException here, before any query runs.
		conditions.put("locale", locale.toString());
		t = findDistinctByCriteria(conditions);

		// If the requested locale does not exist, lookup the default
		if (t == null){
			// Putting into the same map overwrites the earlier entries, so the second query
			// differs only in locale. Null comes back when the en_US row is also absent.
			conditions.put("templateName", templateName);
			conditions.put("locale", "en_US");
			t = findDistinctByCriteria(conditions);
		}
		return t;
	}
}
