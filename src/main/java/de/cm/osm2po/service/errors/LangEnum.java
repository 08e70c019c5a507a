/*
 * Names the message languages; only Default, with language code en, exists.
 */
package de.cm.osm2po.service.errors;

/** Languages of the messages in errors.i18n, keyed ERR.<number>.<lang>. */
public enum LangEnum {

	Default("en");

	private final String lang;

	LangEnum(String lang) {
		this.lang = lang;
	}

	public String getLang() {
		return lang;
	}
}
