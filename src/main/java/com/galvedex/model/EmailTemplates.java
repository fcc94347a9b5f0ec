package com.galvedex.model;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A Velocity template for mail or invoices, per template name and locale. templateNameLocale is
 * the key under which the template engine loads templateText from this table.
 */
@Entity
@Table(name = "email_templates")
public class EmailTemplates extends EntityBase {

	private static final long serialVersionUID = 1L;

	/** What a template is: a whole mail, a part included by others, styles, an invoice or content. */
	public enum Category {
		EMAILS, INCLUDES, STYLES, INVOICES, CONTENTS
	}

	private String templateName;

	private String locale;

	/**
	 * Not worked out from templateName and locale here, so a caller changing either must set this
	 * key to match.
	 */
	private String templateNameLocale;

	/**
	 * Stored by constant name, so renaming a constant leaves existing rows unreadable.
	 */
	@Enumerated(EnumType.STRING)
	private Category category;

	/**
	 * Stored as a large object, since template text can exceed an ordinary column's length.
	 */
	@Lob
	private String templateText;

	@Temporal(TemporalType.TIMESTAMP)
	private Date lastUpdatedAt;

	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public String getTemplateNameLocale() {
		return templateNameLocale;
	}

	public void setTemplateNameLocale(String templateNameLocale) {
		this.templateNameLocale = templateNameLocale;
	}

	public Category getCategory() {
		return category;
	}

	public void setCategory(Category category) {
		this.category = category;
	}

	public String getTemplateText() {
		return templateText;
	}

	public void setTemplateText(String templateText) {
		this.templateText = templateText;
	}

	public Date getLastUpdatedAt() {
		return lastUpdatedAt;
	}

	public void setLastUpdatedAt(Date lastUpdatedAt) {
		this.lastUpdatedAt = lastUpdatedAt;
	}
}
