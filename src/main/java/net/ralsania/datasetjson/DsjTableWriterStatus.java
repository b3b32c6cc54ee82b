package net.ralsania.datasetjson;

/**
 * <p>Status of a {@link DsjTableWriter}.</p>
 * 
 * <p>Once writing has started, the status can always be requested with {@link DsjTableWriter#getStatus()}.</p>
 */
public enum DsjTableWriterStatus {
	/**
	 * <p>An object of the writer has been instantiated, but the JSON file has not yet been initialized.</p>
	 * 
	 */
	CREATED,
	/**
	 * <p>All metadata has been written to the output stream of the JSON file.</p>
	 * 
	 * <p>The metadata may {@link DsjTable#getRecords()} may be overwritten by the user (e.g. for streaming output a value of -1 may be used to indicate unknown size.</p>
	 * 
	 * <p>Now only rows can be added to the JSON file.</p>
	 */
	METADATA_WRITTEN,
	/**
	 * <p>The first row has been written, but not all of them.</p>
	 * 
	 * <p>status after calling {@link DsjTableWriter#writeRow(Object[])} the first time, and until {@link DsjTable#getRecords()} has been reached.</p>
	 */
	FIRST_ROW_WRITTEN,
	/**
	 * <p>The last row has been written.</p>
	 * 
	 * <p>Only has an proper meaning if {@link DsjTable#getRecords()} is not -1 when {@link DsjTableWriter#writeMetadata(DsjTable)} was called.</p>
	 * 
	 * <p>In this status the file can be closed by closing this writer.</p>
	 */
	LAST_ROW_WRITTEN,
	/**
	 * <p>All resources have been released back to the operating system.</p>
	 */
	CLOSED,
}
