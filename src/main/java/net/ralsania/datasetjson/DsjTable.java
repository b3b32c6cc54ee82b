/*
 * Holds the metadata of one table as Lombok getters and setters. The three column helpers below
 * all read the one columns list, so they see whatever list setColumns last stored.
 */
package net.ralsania.datasetjson;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.Setter;

/**
 * <p>Metadata of one Dataset-JSON table.</p>
 * 
 * <p>Written by {@link DsjTableWriter#writeMetadata(DsjTable)}.</p>
 */
@Getter
@Setter
public class DsjTable {

	private String datasetJSONCreationDateTime;
	private String datasetJSONVersion;
	private String fileOID;
	private String originator;
	private DsjSourceSystem sourceSystem;
	private String studyOID;
	private String metaDataVersionOID;
	private String metaDataRef;
	private String itemGroupOID;
	/**
	 * <p>Number of rows, or -1 if unknown (e.g. for streaming output).</p>
	 */
	private long records = -1;
	private String name;
	private String label;
	/**
	 * Starts as an empty list, and setColumns stores the given list in its place.
	 */
	private List<DsjTableColumn> columns = new ArrayList<>();

	public int getColumnCount() {
		return columns.size();
	}

	/**
	 * The index is zero-based, and outside 0 to getColumnCount() - 1 the list throws
	 * IndexOutOfBoundsException.
	 */
	public DsjTableColumn getColumn(int aIndex) {
		return columns.get(aIndex);
	}

	public Stream<DsjTableColumn> getColumnsStream() {
		return columns.stream();
	}
}
