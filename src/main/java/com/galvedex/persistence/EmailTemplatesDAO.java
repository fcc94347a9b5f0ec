package com.galvedex.persistence;

import com.galvedex.model.EmailTemplates;

/**
 * The Interface EmailTemplatesDAO.
 * 
 */
public interface EmailTemplatesDAO extends GenericDAO<EmailTemplates> {

	/**
	 * Find template by template name and locale.
	 * 
	 * @param templateName
	 *            the template name
	 * @param locale
	 *            the locale
	 * @return the EmailTemplates
	 */
	public EmailTemplates findTemplateNameByLocale(
			String templateName,
			String locale);

}
