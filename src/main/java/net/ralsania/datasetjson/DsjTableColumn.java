package net.ralsania.datasetjson;

import lombok.Getter;
import lombok.Setter;

/**
 * <p>Metadata of one column of a {@link DsjTable}.</p>
 * 
 * <p>A <code>length</code> or <code>keySequence</code> of -1 is absent and not written.</p>
 */
@Getter
@Setter
public class DsjTableColumn {

	private String itemOID;
	private String name;
	private String label;
	/**
	 * Raw Dataset-JSON name such as "integer"; ColumnDataType.getFor turns it into a constant.
	 */
	private String dataType;
	private String targetDataType;
	private int length = -1;
	private String displayFormat;
	private int keySequence = -1;
}
