package net.ralsania.datasetjson;

import java.util.Locale;

/**
 * <p>Target data types of a {@link DsjTableColumn}, as in its optional <code>targetDataType</code>.</p>
 */
public enum ColumnTargetDataType {
	INTEGER,
	DECIMAL;

	/**
	 * <p>The constant for a Dataset-JSON name such as <code>"integer"</code>, or null for null.</p>
	 * 
	 * @throws IllegalArgumentException for an unknown name
	 */
	public static ColumnTargetDataType getFor(String aName) {
		// Only letter case is ignored; any other difference from a constant name gives
		// IllegalArgumentException.
		return aName == null ? null : valueOf(aName.toUpperCase(Locale.ROOT));
	}
}
