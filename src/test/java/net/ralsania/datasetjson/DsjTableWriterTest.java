/*
 * Tests DsjTableWriter by writing a fixed two-column table to a byte buffer in each format and
 * comparing the text with hand-built JSON. The helpers build that table, write metadata, rows and
 * close in order, and turn pretty output back into compact JSON. Further tests check value
 * conversion per data type, the status after each call, and the exceptions for wrong call order,
 * row width, row count and bad values.
 */
package net.ralsania.datasetjson;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.zip.InflaterInputStream;

import org.junit.jupiter.api.Test;

class DsjTableWriterTest {

	/**
	 * Expected compact metadata without its closing brace, so it can be followed by the rows key
	 * for JSON or by a lone "}" for the NDJSON header line; AGE has no length, displayFormat or
	 * keySequence because those stay unset.
	 */
	private static final String METADATA = "{\"datasetJSONCreationDateTime\":\"2026-12-11T10:00:00\",\"datasetJSONVersion\":\"1.1.0\","
			+ "\"fileOID\":\"F.DM\",\"originator\":\"Ralsania\",\"sourceSystem\":{\"name\":\"Writer\",\"version\":\"1.0\"},"
			+ "\"studyOID\":\"S.1\",\"metaDataVersionOID\":\"MDV.1\",\"metaDataRef\":\"define.xml\",\"itemGroupOID\":\"IG.DM\","
			+ "\"records\":2,\"name\":\"DM\",\"label\":\"Demographics\",\"columns\":["
			+ "{\"itemOID\":\"IT.USUBJID\",\"name\":\"USUBJID\",\"label\":\"Subject Id\",\"dataType\":\"string\",\"length\":12,\"displayFormat\":\"$12.\",\"keySequence\":1},"
			+ "{\"itemOID\":\"IT.AGE\",\"name\":\"AGE\",\"label\":\"Age\",\"dataType\":\"integer\"}]";
	/**
	 * Expected arrays for the two rows that writeTwoRows passes.
	 */
	private static final String ROW_1 = "[\"S-001\",34]";
	private static final String ROW_2 = "[\"S-002\",51]";
	private static final String JSON = METADATA + ",\"rows\":[" + ROW_1 + "," + ROW_2 + "]}";

	/**
	 * The label is "Age" only for AGE and "Subject Id" for every other name, which matches
	 * METADATA for the two columns of table().
	 */
	private static DsjTableColumn column(String aName, String aDataType) {
		DsjTableColumn col = new DsjTableColumn();
		col.setItemOID("IT." + aName);
		col.setName(aName);
		col.setLabel(aName.equals("AGE") ? "Age" : "Subject Id");
		col.setDataType(aDataType);
		return col;
	}

	/**
	 * Every field matches METADATA except records, which tests vary: 2 matches the two rows, -1
	 * leaves the count unknown and out of the output, and 0 allows no row at all.
	 */
	private static DsjTable table(long aRecords) {
		DsjSourceSystem sys = new DsjSourceSystem();
		sys.setName("Writer");
		sys.setVersion("1.0");
		DsjTableColumn id = column("USUBJID", "string");
		id.setLength(12);
		id.setDisplayFormat("$12.");
		// Only USUBJID gets length, displayFormat and keySequence; AGE keeps the -1 defaults, so
		// METADATA has none of these keys for it.
		id.setKeySequence(1);
		DsjTable table = new DsjTable();
		table.setDatasetJSONCreationDateTime("2026-12-11T10:00:00");
		table.setDatasetJSONVersion("1.1.0");
		table.setFileOID("F.DM");
		table.setOriginator("Ralsania");
		table.setSourceSystem(sys);
		table.setStudyOID("S.1");
		table.setMetaDataVersionOID("MDV.1");
		table.setMetaDataRef("define.xml");
		table.setItemGroupOID("IG.DM");
		table.setRecords(aRecords);
		table.setName("DM");
		table.setLabel("Demographics");
		table.setColumns(List.of(id, column("AGE", "integer")));
		return table;
	}

	/**
	 * The try block closes the writer before the buffer is read, so whatever close writes (the
	 * final "]}" or the end of the deflated stream) is part of the result.
	 */
	private static String write(DsjTableWriterFormat aFormat, DsjTable aTable, Object[]... aRows) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (DsjTableWriter writer = new DsjTableWriter(aFormat, out)) {
			writer.writeMetadata(aTable);
			for (Object[] row : aRows) {
				writer.writeRow(row);
			}
		}
		// ISO-8859-1 maps each byte to one char, so the DSJC test can get the exact compressed
		// bytes back with getBytes(ISO_8859_1).
		return out.toString(StandardCharsets.ISO_8859_1);
	}

	private static String writeTwoRows(DsjTableWriterFormat aFormat) throws IOException {
		return write(aFormat, table(2), new Object[] { "S-001", 34 }, new Object[] { "S-002", 51 });
	}

	/**
	 * nextToken places the parser on the first token, which copyCurrentStructure needs; the
	 * default generator writes no whitespace, so pretty output comes back equal to JSON.
	 */
	private static String compact(String aJson) throws IOException {
		StringWriter out = new StringWriter();
		JsonFactory factory = new JsonFactory();
		try (JsonParser parser = factory.createParser(aJson); JsonGenerator generator = factory.createGenerator(out)) {
			parser.nextToken();
			generator.copyCurrentStructure(parser);
		}
		return out.toString();
	}

	@Test
	void writesJson() throws IOException {
		assertEquals(JSON, writeTwoRows(DsjTableWriterFormat.JSON));
	}

	@Test
	void writesPrettyJson() throws IOException {
		String pretty = writeTwoRows(DsjTableWriterFormat.JSON_PRETTY);
		// More than 10 lines shows that line breaks were in fact added.
		assertTrue(pretty.lines().count() > 10);
		assertEquals(JSON, compact(pretty));
		// The writer reports JSON for JSON_PRETTY, so pretty printing does not show as a format of
		// its own.
		assertEquals(DsjTableWriterFormat.JSON, new DsjTableWriter(DsjTableWriterFormat.JSON_PRETTY, new ByteArrayOutputStream()).getFormat());
	}

	@Test
	void writesNdjson() throws IOException {
		// strip makes the comparison independent of indentation or a carriage return on each line.
		List<String> lines = writeTwoRows(DsjTableWriterFormat.NDJSON).lines().map(String::strip).toList();
		assertEquals(List.of(METADATA + "}", ROW_1, ROW_2), lines);
		assertEquals(DsjTableWriterFormat.NDJSON, new DsjTableWriter(DsjTableWriterFormat.NDJSON, new ByteArrayOutputStream()).getFormat());
	}

	@Test
	void writesDsjcAsDeflatedNdjson() throws IOException {
		// The DSJC bytes, inflated with the default zlib wrapper, must equal the NDJSON output
		// byte for byte.
		byte[] dsjc = writeTwoRows(DsjTableWriterFormat.DSJC).getBytes(StandardCharsets.ISO_8859_1);
		String inflated = new String(new InflaterInputStream(new ByteArrayInputStream(dsjc)).readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(writeTwoRows(DsjTableWriterFormat.NDJSON), inflated);
	}

	@Test
	void writesUnknownAndZeroRowCounts() throws IOException {
		String streamed = write(DsjTableWriterFormat.JSON, table(-1), new Object[] { "S-001", 34 }, new Object[] { "S-002", 51 },
				new Object[] { "S-003", 18 });
		// With records -1 the records key is absent and any number of rows is allowed; replacing
		// "]]}" puts the third row before the closing brackets.
		assertEquals(JSON.replace("\"records\":2,", "").replace("]]}", "],[\"S-003\",18]]}"), streamed);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// With records 0 the first row is rejected, yet close still ends the metadata object,
		// giving "records":0 and no rows key.
		DsjTableWriter writer = new DsjTableWriter(DsjTableWriterFormat.JSON, out).writeMetadata(table(0));
		assertThrows(IllegalStateException.class, () -> writer.writeRow("S-001", 34));
		writer.close();
		assertEquals(METADATA.replace("\"records\":2", "\"records\":0") + "}", out.toString(StandardCharsets.UTF_8));
	}

	/**
	 * Builds a single-column NDJSON writer with metadata written and records -1, so writeRow
	 * converts one value at once with no count limit.
	 */
	private static DsjTableWriter writerFor(String aDataType, String aTargetDataType) throws IOException {
		DsjTableColumn col = column("X", aDataType);
		col.setTargetDataType(aTargetDataType);
		DsjTable table = table(-1);
		table.setColumns(List.of(col));
		return new DsjTableWriter(DsjTableWriterFormat.NDJSON, new ByteArrayOutputStream()).writeMetadata(table);
	}

	@Test
	void convertsValuesByDataType() throws IOException {
		// Eight columns, each named after its data type, and records 3 to match the three rows
		// below, so close succeeds.
		DsjTable table = table(3);
		table.setColumns(List.of("string", "decimal", "integer", "float", "double", "boolean", "date", "datetime").stream()
				.map(type -> column(type, type)).toList());
		// Row one has Java values, row two strings to parse, row three nulls. Decimal stays a
		// quoted string with its scale, "1.50"; double 4.0 is written as 4 but "2" as 2.0; "False"
		// becomes false; for boolean, 0 becomes false.
		String ndjson = write(DsjTableWriterFormat.NDJSON, table,
				new Object[] { "a", new BigDecimal("1.50"), 3, 2.5f, 4.0, true, LocalDate.of(2026, 1, 2), LocalDateTime.of(2026, 1, 2, 3, 4, 5) },
				new Object[] { "b", "2.25", "7", "1.5", "2", "False", "2026-01-02", "2026-01-02T03:04:05" },
				new Object[] { null, null, null, null, null, 0, null, null });
		// skip(1) drops the metadata header line.
		assertEquals(List.of(
				"[\"a\",\"1.50\",3,2.5,4,true,\"2026-01-02\",\"2026-01-02T03:04:05\"]",
				"[\"b\",\"2.25\",7,1.5,2.0,false,\"2026-01-02\",\"2026-01-02T03:04:05\"]",
				"[null,null,null,null,null,false,null,null]"), ndjson.lines().skip(1).map(String::strip).toList());

		// A string that is not a number, a boolean word other than true or false, and a date
		// column with an integer target each fail with IOException, not IllegalArgumentException.
		assertThrows(IOException.class, () -> writerFor("integer", null).writeRow("abc"));
		assertThrows(IOException.class, () -> writerFor("boolean", null).writeRow("yes"));
		assertThrows(IOException.class, () -> writerFor("date", "integer").writeRow(LocalDate.of(2026, 1, 2)));
	}

	@Test
	void followsWritingOrderAndStatus() throws IOException {
		DsjTableWriter writer = new DsjTableWriter(DsjTableWriterFormat.JSON, new ByteArrayOutputStream());
		assertEquals(DsjTableWriterStatus.CREATED, writer.getStatus());
		assertThrows(IllegalStateException.class, () -> writer.writeRow("S-001", 34));
		writer.writeMetadata(table(2));
		assertEquals(DsjTableWriterStatus.METADATA_WRITTEN, writer.getStatus());
		assertThrows(IllegalStateException.class, () -> writer.writeMetadata(table(2)));
		// A row with one value for two columns is rejected, and the status stays METADATA_WRITTEN,
		// so the next call still writes the first row.
		assertThrows(IllegalArgumentException.class, () -> writer.writeRow("S-001"));
		writer.writeRow("S-001", 34);
		assertEquals(DsjTableWriterStatus.FIRST_ROW_WRITTEN, writer.getStatus());
		// writeRow takes a List as well as varargs; with records 2 this row sets LAST_ROW_WRITTEN,
		// after which any further row is an IllegalStateException.
		writer.writeRow(List.of("S-002", 51));
		assertEquals(DsjTableWriterStatus.LAST_ROW_WRITTEN, writer.getStatus());
		assertThrows(IllegalStateException.class, () -> writer.writeRow("S-003", 18));
		writer.close();
		assertEquals(DsjTableWriterStatus.CLOSED, writer.getStatus());

		DsjTableWriter shortWriter = new DsjTableWriter(DsjTableWriterFormat.JSON, new ByteArrayOutputStream()).writeMetadata(table(2));
		shortWriter.writeRow("S-001", 34);
		// Closing after fewer rows than records promises fails with IOException.
		assertThrows(IOException.class, shortWriter::close);

		DsjTable unnamed = table(2);
		unnamed.setName(null);
		// A table without a name is refused at writeMetadata, and the message mentions "name".
		IOException e = assertThrows(IOException.class,
				() -> new DsjTableWriter(DsjTableWriterFormat.JSON, new ByteArrayOutputStream()).writeMetadata(unnamed));
		assertTrue(e.getMessage().contains("name"));
	}
}
