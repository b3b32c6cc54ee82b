/*
 * Streams a table as JSON through a Jackson generator: one object holding metadata fields, a
 * "columns" array and a "rows" array, or newline-delimited JSON with the metadata object on the
 * first line and one row array per line, optionally Deflate-compressed. The caller must call
 * writeMetadata once, then writeRow for each row, then close, and the status field enforces that
 * order. Column types cached from the metadata decide how each cell is converted. In the
 * single-object form the outer object and the rows array stay open between calls and are ended in
 * close.
 */
package net.ralsania.datasetjson;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import lombok.Getter;

public class DsjTableWriter implements Closeable {

	@Getter
	private final DsjTableWriterFormat format;
	
	/**
	 * Either the caller's stream or a DeflaterOutputStream wrapping it, so closing it in close
	 * also closes the caller's stream.
	 */
	private final OutputStream stream;
	private JsonGenerator generator;

	@Getter
	private DsjTableWriterStatus status = DsjTableWriterStatus.CREATED;

	@Getter
	private int colCount = 0;
	/**
	 * Copied from the table's records; a negative value means the count is unknown, so rows are
	 * neither capped nor checked in close.
	 */
	@Getter
	private long rowCount = 0;
	@Getter
	private long rowsWritten = 0;
	@Getter
	private DsjTable tableMeta;

	/**
	 * Parallel to the columns by position and to each row's values; both arrays stay null until
	 * writeMetadata runs.
	 */
	private ColumnDataType[] cdts;
	private ColumnTargetDataType[] ctdts;

	public DsjTableWriter(DsjTableWriterFormat aFormat, OutputStream aStream) throws IOException {
		boolean usePretty = false;
		
		// DSJC and JSON_PRETTY are folded into NDJSON and JSON, so format only ever holds JSON or
		// NDJSON, which are the only values checked later.
		switch (aFormat) {
		case DSJC: {
			format = DsjTableWriterFormat.NDJSON;
			stream = new DeflaterOutputStream(aStream);
			break;
		}
		case JSON_PRETTY: {
			format = DsjTableWriterFormat.JSON;
			stream = aStream;
			usePretty = true;
			break;
		}
		default: {
			format = aFormat;
			stream = aStream;
			break;
		}
		}

		// Create JSON generator
		JsonFactory factory = new JsonFactory();
		generator = factory.createGenerator(stream, JsonEncoding.UTF8);
		if (usePretty) {
			generator.useDefaultPrettyPrinter();
		}

	}

	public DsjTableWriter writeMetadata(DsjTable aTable) throws IOException {

		if (status != DsjTableWriterStatus.CREATED) {
			throw new IllegalStateException("Metadata already written!");
		}

		// Cache relevant fields from metadata for the row writing
		colCount = aTable.getColumnCount();
		rowCount = aTable.getRecords();
		tableMeta = aTable;
		// Resolved once here so that writeRowImpl only needs an array lookup per cell.
		cdts = aTable.getColumnsStream()
				.map(DsjTableColumn::getDataType)
				.map(ColumnDataType::getFor)
				.toArray(ColumnDataType[]::new);
		ctdts = aTable.getColumnsStream()
				.map(DsjTableColumn::getTargetDataType)
				.map(ColumnTargetDataType::getFor)
				.toArray(ColumnTargetDataType[]::new);

		// Write
		writeMetaDataImpl(aTable);

		status = DsjTableWriterStatus.METADATA_WRITTEN;

		return this; // For method chaining
	}
	
	public <T> DsjTableWriter writeRow(T... aValues) throws IOException {
		
		if (aValues == null) {
			throw new IllegalArgumentException("Values must not be null!");
		}
		if (status == DsjTableWriterStatus.CREATED) {
			throw new IllegalStateException("Metadata must be written first!");
		}
		if (status == DsjTableWriterStatus.CLOSED) {
			throw new IllegalStateException("Already closed!");
		}
		// With rowCount 3, a fourth call fails here once rowsWritten has reached 3.
		if (rowCount >= 0 && rowsWritten >= rowCount) {
			throw new IllegalStateException("Already all rows written!");
		}
		if (status == DsjTableWriterStatus.LAST_ROW_WRITTEN) {
			throw new IllegalStateException("Already all rows written!");
		}
		if (aValues.length != colCount) {
			throw new IllegalArgumentException(
					"Invalid number of columns. Found %d but expected %d.".formatted(aValues.length, colCount));
		}
		
		writeRowImpl(aValues);
		rowsWritten++;
		// With rowCount 1 the first row moves straight to LAST_ROW_WRITTEN and never passes
		// FIRST_ROW_WRITTEN; with rowCount -1 the status stays FIRST_ROW_WRITTEN after the first
		// row.
		if (rowCount >= 0 && rowsWritten >= rowCount) {
			status = DsjTableWriterStatus.LAST_ROW_WRITTEN;
		} else if (rowsWritten == 1) {
			status = DsjTableWriterStatus.FIRST_ROW_WRITTEN;
		}
		
		return this; // For method chaining
	}

	public <T> DsjTableWriter writeRow(List<T> aValues) throws IOException {
		// toArray yields an Object[] that is passed on as the varargs array itself; a null list
		// throws NullPointerException before the null check is reached.
		return writeRow(aValues.toArray());
	}

	private void writeOptStringField(String aFieldName, String aValue) throws IOException {
		if (aValue != null) {
			generator.writeStringField(aFieldName, aValue);
		}
	}

	private void writeMandStringField(String aFieldName, String aValue) throws IOException {
		if (aValue == null) {
			throw new IOException("Mandatory field " + aFieldName + " must have a non null value!");
		}
		generator.writeStringField(aFieldName, aValue);
	}

	/**
	 * A missing mandatory field throws IOException after the earlier fields have already been
	 * emitted to the generator.
	 */
	protected void writeMetaDataImpl(DsjTable aTable) throws IOException {

		generator.writeStartObject();

		writeMandStringField("datasetJSONCreationDateTime", aTable.getDatasetJSONCreationDateTime());
		writeMandStringField("datasetJSONVersion", aTable.getDatasetJSONVersion());

		// Optional
		writeOptStringField("fileOID", aTable.getFileOID());
		writeOptStringField("originator", aTable.getOriginator());

		if (aTable.getSourceSystem() != null) {
			generator.writeFieldName("sourceSystem");
			generator.writeStartObject();
			writeMandStringField("name", aTable.getSourceSystem().getName());
			writeMandStringField("version", aTable.getSourceSystem().getVersion());
			generator.writeEndObject();
		}

		writeOptStringField("studyOID", aTable.getStudyOID());
		writeOptStringField("metaDataVersionOID", aTable.getMetaDataVersionOID());
		writeOptStringField("metaDataRef", aTable.getMetaDataRef());

		// Mandatory fields of DsjItemGroup
		writeMandStringField("itemGroupOID", aTable.getItemGroupOID());
		// Only -1 is omitted; any other negative count would be written as is.
		if (aTable.getRecords() != -1) {
			generator.writeNumberField("records", aTable.getRecords());
		}
		writeMandStringField("name", aTable.getName());
		writeMandStringField("label", aTable.getLabel());

		generator.writeFieldName("columns");
		generator.writeStartArray(); // Start Array "columns"
		for (int i = 0; i < aTable.getColumnCount(); i++) {

			DsjTableColumn col = aTable.getColumn(i);
			generator.writeStartObject(); // Start Object "item"
			// Mandatory fields
			writeMandStringField("itemOID", col.getItemOID());
			writeMandStringField("name", col.getName());
			writeMandStringField("label", col.getLabel());
			writeMandStringField("dataType", col.getDataType());

			// Optional fields of DsjItem
			writeOptStringField("targetDataType", col.getTargetDataType());
			if (col.getLength() != -1) {
				generator.writeNumberField("length", col.getLength());
			}
			writeOptStringField("displayFormat", col.getDisplayFormat());
			if (col.getKeySequence() != -1) {
				generator.writeNumberField("keySequence", col.getKeySequence());
			}

			generator.writeEndObject(); // End Object "item"
		}

		generator.writeEndArray(); // End Array "columns"

		// The rows array is opened exactly when rowCount is not 0, including -1, and close repeats
		// the same test on the unchanged rowCount so the brackets match.
		if (format == DsjTableWriterFormat.JSON) {
			// In case there are rows, write the start of the array here
			// -> then we can just write the rows later now (= controlled by the caller)
			// and still finish with a closing array and then object
			if (rowCount != 0) {
				generator.writeFieldName("rows");
				generator.writeStartArray(); // Start Array "rows"
			}
		} else {
			// NDJSON
			generator.writeEndObject(); // End Table
			// The generator buffers output, so it must be flushed before the newline goes straight
			// to the stream, or the newline would land ahead of the metadata.
			generator.flush();
			stream.write('\n');
		}
	}
	
	private void writeStringOrNull(Object aValue) throws IOException {
		if (aValue == null) {
			generator.writeNull();
		} else {
			generator.writeString(aValue.toString());
		}
	}

	protected void writeRowImpl(Object[] aValues) throws IOException {

		if (aValues.length != colCount) {
			throw new IllegalArgumentException(
					"Invalid number of columns. Found %d but expected %d.".formatted(aValues.length, colCount));
		}
		
		generator.writeStartArray(); // Start Array "rowX"

		for (int i = 0; i<aValues.length; i++) {
			
			ColumnDataType dt = cdts[i];
			ColumnTargetDataType tdt = ctdts[i];
			Object val = aValues[i];
			
			if (val == null) {
	            generator.writeNull();
	        } else {
	        
	        	// Null cells were already written as JSON null above, so every branch here handles
	        	// a non-null value.
	        	switch (dt) {
	        	case STRING:
	        	case DECIMAL: {
	        		// Can convert safely. Note: This ignores target data type mappings.
	        		writeStringOrNull(val);
	        		break;
	        	}
				case DATETIME:
				case DATE:
				case TIME: {
					if (val instanceof String) {
						writeStringOrNull(val);
						break;
					}
					// Values mapped to an integer target type can not be converted to an ISO 8601 string here
					if (tdt == ColumnTargetDataType.INTEGER) {
						throw new IOException("Mapping from INTEGER " + dt + " to String not supported by writer; convert to ISO 8601 String first.");
					}
					writeStringOrNull(val);
					break;
				}
				case INTEGER:
				case FLOAT:
				case DOUBLE: {
					if (val instanceof Number num) {
						// Optimized for known classes
						switch (val) {
						case Long ln: {
							generator.writeNumber(ln.longValue());
							break;
						}
						case BigDecimal bd: {
							generator.writeNumber(bd);
							break;
						}
						default: {
							// Truncates toward zero, so a Double 2.7 in an INTEGER column is
							// written as 2.
							if (dt == ColumnDataType.INTEGER) {
								// Should be safe for all known Number types
								generator.writeNumber(num.longValue());
								break;
							}
							// For everything else use the robust heuristic:
							// Split into Integer/Floating point by comparing
							// results of long and double conversions
							long ln = num.longValue();
							double dn = num.doubleValue();
							// A Float 3.0 gives 3 and 3.0, which compare equal, so 3 is written;
							// 2.5 gives 2 and 2.5, so 2.5 is written.
							if (ln == dn) {
								generator.writeNumber(ln);
							} else {
								generator.writeNumber(dn);
							}
						}}
					} else {
						String str = val.toString();
						// Parse failures become IOException; for example "1.0" in an INTEGER
						// column fails Long.parseLong.
						try {
							if (dt == ColumnDataType.INTEGER) {
								generator.writeNumber(Long.parseLong(str));
							} else {
								generator.writeNumber(Double.parseDouble(str));
							}
						} catch (Exception e) {
							throw new IOException("Can not write " + str + " as " + dt);
						}
					}
					break;
				}
				case BOOLEAN: {
					if (val instanceof Number num) {
						// Both checks are needed because a fraction such as 0.5 has longValue 0
						// but doubleValue 0.5, which yields true.
						generator.writeBoolean(num.longValue() != 0 || num.doubleValue() != 0);
					} else {
						String str = val.toString();
						// Only "true" and "false" in any letter case are accepted; "1" or "yes"
						// throw.
						if (str.equalsIgnoreCase("true")) {
							generator.writeBoolean(true);
						} else if (str.equalsIgnoreCase("false")) {
							generator.writeBoolean(false);
						} else {
							throw new IOException("Can not write " + str + " as boolean!");
						}
					}
					break;
				}
				
				default:
					throw new IOException("Can not write column of type: " + dt);
				}
	        }
		}
		
		generator.writeEndArray(); // End Array "rowX"		
		// Each row ends its own line in NDJSON; JSON rows stay comma-separated inside the open
		// rows array.
		if (format == DsjTableWriterFormat.NDJSON) {
			// After row data written flush and add newline
			generator.flush();
			stream.write('\n');
		}
		
	}
	
	@Override
	public void close() throws IOException {
		// The finally blocks mark the writer CLOSED and close generator and stream even if ending
		// the document fails.
		try {
			if (format == DsjTableWriterFormat.JSON) {
				// In JSON format: check if the array of rows was started
				// -> If there were records then the array must be closed here
				if (rowCount != 0) {
					generator.writeEndArray(); // End Array "rows"
				}
				generator.writeEndObject(); // End Table
			}
			generator.flush();
		} finally {
			status = DsjTableWriterStatus.CLOSED;
			try {
				generator.close();
			} finally {
				stream.close();
			}
		}
		// Checked only after the output is released, so the mismatch is reported but the written
		// data is already closed; writeRow prevents too many rows, so this fires only when fewer
		// rows than declared were written.
		if (rowCount >= 0) {
			if (rowCount != rowsWritten) {
				throw new IOException("Less rows written than defined!");
			}
		}
	}

}
