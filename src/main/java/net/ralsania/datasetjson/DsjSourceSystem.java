package net.ralsania.datasetjson;

import lombok.Getter;
import lombok.Setter;

/**
 * <p>The system that created a {@link DsjTable}.</p>
 */
@Getter
@Setter
public class DsjSourceSystem {

	/**
	 * Written as the nested sourceSystem object of the table metadata.
	 */
	private String name;
	private String version;
}
