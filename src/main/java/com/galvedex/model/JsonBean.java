package com.galvedex.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.MessageSource;

/**
 * The validation rules of a configuration property, as a connector's service definition gives them
 * in JSON: whether a value is required, its maximum length, and whether it must be a number, an
 * integer, a URL or a date (password only marks how the value is shown).
 */
public class JsonBean {

	public static final String SUCCESS = "SUCCESS";

	private static final String DATE_FORMAT = "yyyy-MM-dd";

	/** The property types of a service definition that carry a validation rule. */
	public enum Types {
		NUMBER("number"), INTEGER("integer"), PASSWORD("password"), URL("url"), DATE("date");

		private final String type;

		private Types(String type) {
			this.type = type;
		}

		public String getType() {
			return type;
		}
	}

	private Boolean required;

	/**
	 * Kept as text. validate trims and parses it, so a non-numeric maxlen makes validate throw
	 * NumberFormatException.
	 */
	private String maxlen;

	private Boolean number;

	private Boolean digit;

	private Boolean password;

	private Boolean url;

	private Boolean date;

	public Boolean getRequired() {
		return required;
	}

	public void setRequired(Boolean required) {
		this.required = required;
	}

	public String getMaxlen() {
		return maxlen;
	}

	public void setMaxlen(String maxlen) {
		this.maxlen = maxlen;
	}

	public Boolean getNumber() {
		return number;
	}

	public void setNumber(Boolean number) {
		this.number = number;
	}

	public Boolean getDigit() {
		return digit;
	}

	public void setDigit(Boolean digit) {
		this.digit = digit;
	}

	public Boolean getPassword() {
		return password;
	}

	public void setPassword(Boolean password) {
		this.password = password;
	}

	public Boolean getUrl() {
		return url;
	}

	public void setUrl(Boolean url) {
		this.url = url;
	}

	public Boolean getDate() {
		return date;
	}

	public void setDate(Boolean date) {
		this.date = date;
	}

	/**
	 * Checks the value against every rule set here. Returns {@link #SUCCESS}, or the message of the
	 * first rule the value breaks, with the field name as its argument.
	 */
	public String validate(String fieldName, String fieldValue, MessageSource messageSource) {
		// Blank (null, empty or whitespace only) is checked first, so a blank value that is not
		// required passes without any other rule.
		boolean blank = StringUtils.isBlank(fieldValue);
		if (blank) {
			return isSet(required) ? message(messageSource, "js.errors.required", fieldName, "{0} is required") : SUCCESS;
		}
		// Length counts the untrimmed value, while the later checks trim it: "  ab" counts as 4
		// characters here.
		if (StringUtils.isNotBlank(maxlen) && fieldValue.length() > Integer.parseInt(maxlen.trim())) {
			return message(messageSource, "js.errors.maxlength", fieldName, "{0} is longer than " + maxlen.trim()
					+ " characters");
		}
		if (isSet(number)) {
			try {
				// Accepts anything Double.parseDouble does, such as 1e3, NaN or Infinity.
				Double.parseDouble(fieldValue.trim());
			} catch (NumberFormatException e) {
				return message(messageSource, "js.errors.number", fieldName, "{0} must be a number");
			}
		}
		// An optional minus, then digits only, with no size limit: "-42" passes, "+42" and "4.0"
		// fail.
		if (isSet(digit) && !fieldValue.trim().matches("-?\\d+")) {
			return message(messageSource, "js.errors.digits", fieldName, "{0} must be an integer");
		}
		if (isSet(url)) {
			try {
				// Needs a scheme the JVM has a handler for, so a bare host name fails.
				new java.net.URL(fieldValue.trim());
			} catch (java.net.MalformedURLException e) {
				return message(messageSource, "js.errors.url", fieldName, "{0} must be a URL");
			}
		}
		if (isSet(date)) {
			// A new formatter on each call, as SimpleDateFormat is not thread-safe. Being
			// non-lenient, it rejects month 13 instead of rolling it over.
			SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
			format.setLenient(false);
			try {
				format.parse(fieldValue.trim());
			} catch (ParseException e) {
				return message(messageSource, "js.errors.date", fieldName, "{0} must be a date (" + DATE_FORMAT + ")");
			}
		}
		return SUCCESS;
	}

	/**
	 * A null flag counts as off.
	 */
	private static boolean isSet(Boolean flag) {
		return flag != null && flag.booleanValue();
	}

	/**
	 * Without a MessageSource, the default text is formatted with the field name as {0}. With one,
	 * the JVM default locale is used, not the user's.
	 */
	private static String message(MessageSource messageSource, String code, String fieldName, String defaultMessage) {
		Object[] args = new Object[] { fieldName };
		if (messageSource == null) {
			return java.text.MessageFormat.format(defaultMessage, args);
		}
		return messageSource.getMessage(code, args, defaultMessage, Locale.getDefault());
	}
}
