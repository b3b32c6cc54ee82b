package net.ralsania.datasetjson;

import java.util.Locale;

/**
 * <p>Data types of a {@link DsjTableColumn}, as in its <code>dataType</code>.</p>
 */
public enum ColumnDataType {
	STRING,
	INTEGER,
	DECIMAL,
	FLOAT,
	DOUBLE,
	BOOLEAN,
	DATETIME,
	DATE,
	TIME;

	/**
	 * <p>The constant for a Dataset-JSON name such as <code>"string"</code>, or null for null.</p>
	 * 
	 * @throws IllegalArgumentException for an unknown name
	 */
	public static ColumnDataType getFor(String aName) {
		// Locale.ROOT keeps upper-casing independent of the default locale, so "integer" always
		// maps to INTEGER.
		return aName == null ? null : valueOf(aName.toUpperCase(Locale.ROOT));
	}
}
