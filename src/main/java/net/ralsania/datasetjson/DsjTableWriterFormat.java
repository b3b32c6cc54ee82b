package net.ralsania.datasetjson;

/**
 * <p>Output formats for an {@link DsjTableWriter}.</p>
 * 
 * <p>Used in constructor of {@link DsjTableWriter}.</p> 
 */
public enum DsjTableWriterFormat {
	/**
	 * <p>Output as single JSON document and no compression.</p>
	 * 
	 */
	JSON,
	/**
	 * <p>Output as pretty printed single JSON document and no compression.</p>
	 * 
	 * <p>Formatting from {@link com.fasterxml.jackson.core.JsonGenerator#useDefaultPrettyPrinter()}.</p>
	 */
	JSON_PRETTY,
	/**
	 * <p>Output as Line-delimited JSON (Newline-delimited JSON) and no compression.</p>
	 */
	NDJSON,
	/**
	 * <p>Output as JSON compressed with Deflate.</p>  
	 * 
	 * <p>This format is Line-delimited JSON and additionally compressed by passing the data through a {@link java.util.zip.DeflaterOutputStream}.</p>
	 * 
	 */
	DSJC
}
