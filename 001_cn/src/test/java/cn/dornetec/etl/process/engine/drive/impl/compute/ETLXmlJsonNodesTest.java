/*
 * Runs two small flows through the helpers of the base class: rows are turned into one XML string,
 * and an XML field is turned back into rows, and the test checks both results.
 */
package cn.dornetec.etl.process.engine.drive.impl.compute;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Job 7: XML to JSON and JSON to XML.
 */
class ETLXmlJsonNodesTest extends ETLComputeFlowTestBase {

	@Test
	void rowsBecomeXmlAndXmlBecomesRows() {
		String p = process();
		node(p, "J", "json2xmlNode", "rangeFlag", "1", "fieldId", "xml", "debugData", "0");
		String[] links = { "R1:E1:J", "R2:J:OUT", "R3:OUT:E2" };
		// Each input row becomes one data element whose children are its fields, and the elements
		// are joined with no separator.
		assertEquals("<data><name>a</name></data><data><name>b</name></data>",
				runFlow(p, "3", rows("[{name:'a'},{name:'b'}]"), new String[] { "J:json2xmlNode" }, links).getString("xml"));
		node(p, "X", "xml2jsonNode", "jsonPath", "$.xml", "rowsFlag", "1", "complexFlag", "0", "debugData", "0");
		assertEquals(rows("[{order:{id:7,item:['a','b']}}]"), runChain(p, rows("[{xml:'<order><id>7</id><item>a</item><item>b</item></order>'}]"), "X:xml2jsonNode"));
	}
}
