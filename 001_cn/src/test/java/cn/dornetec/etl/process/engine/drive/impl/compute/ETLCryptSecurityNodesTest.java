/*
 * Drives dataCryptNode and dataSecurityNode through chains built by ETLComputeFlowTestBase and
 * compares the rows that reach OUT. The crypt tests reuse one process and redefine its nodes
 * between runs, so an id such as C1 means something different in each runChain. The security test
 * first stores a Java rule under maskCard, built from ETLMappingComputeNodesTest.RULE, and the
 * node refers to it by ruleId.
 */
package cn.dornetec.etl.process.engine.drive.impl.compute;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Job 5: data crypt (encrypt then decrypt gives the input back) and data security (masking by a rule).
 */
class ETLCryptSecurityNodesTest extends ETLComputeFlowTestBase {

	/**
	 * The two rows differ only in card, and both pins are 'abc', so one replace turns every pin
	 * into the expected value.
	 */
	private static final String CARDS = "[{card:'6222020200112233',pin:'abc'},{card:'6222020200445566',pin:'abc'}]";
	private static final String SM3_ABC = "66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0";

	@Test
	void encryptThenDecryptGivesTheRowsBack() {
		String p = process();
		node(p, "C1", "dataCryptNode", "dataRange", "1", "dataType", "11", "password", "k1", "tableColumns", "[{colId:'card'}]");
		// With dataRange 1, only the listed card column changes; the check fixes its length at 64,
		// not its text.
		String encrypted = runChain(p, rows(CARDS), "C1:dataCryptNode").getJSONObject(0).getString("card");
		assertEquals(64, encrypted.length(), encrypted);
		node(p, "H", "dataCryptNode", "dataRange", "1", "dataType", "10", "tableColumns", "[{colId:'pin'}]");
		node(p, "C2", "dataCryptNode", "dataRange", "1", "dataType", "12", "password", "k1", "tableColumns", "[{colId:'card'}]");
		// In the chain H, C1, C2, C1 and C2 share password k1, so card comes back unchanged, while
		// H's change to pin remains and each 'abc' becomes SM3_ABC.
		assertEquals(rows(CARDS.replace("'abc'", "'" + SM3_ABC + "'")), runChain(p, rows(CARDS), "H:dataCryptNode", "C1:dataCryptNode", "C2:dataCryptNode"));
		// C1 and C2 are redefined with dataRange 2 and types 3 and 4; this pair must also give
		// every row back unchanged.
		node(p, "C1", "dataCryptNode", "dataRange", "2", "dataType", "3");
		node(p, "C2", "dataCryptNode", "dataRange", "2", "dataType", "4");
		assertEquals(rows(CARDS), runChain(p, rows(CARDS), "C1:dataCryptNode", "C2:dataCryptNode"));
	}

	@Test
	void sm4WithoutAPasswordDecryptsWhatItEncrypted() {
		String p = process();
		// Types 11 and 12 still undo each other with no password set, as the equal result shows.
		node(p, "C1", "dataCryptNode", "dataRange", "2", "dataType", "11");
		node(p, "C2", "dataCryptNode", "dataRange", "2", "dataType", "12");
		assertEquals(rows(CARDS), runChain(p, rows(CARDS), "C1:dataCryptNode", "C2:dataCryptNode"));
	}

	@Test
	void securityMasksTheFieldsOfTheRowsThatPassItsFilters() {
		// The rule keeps the first 4 characters and those from index 12 on, with 8 stars between,
		// so 6222020200112233 becomes 6222********2233.
		rule("maskCard", String.format(ETLMappingComputeNodesTest.RULE, "MaskCard", "v.substring(0, 4) + \"********\" + v.substring(12)"));
		String p = process();
		// Only rows whose card ends with 33 pass the filter and get masked; the second row ends in
		// 66 and goes through unchanged.
		node(p, "S", "dataSecurityNode", "andFlag", "and", "tableColumns", "[{colId:'card',ruleId:'maskCard'}]", "filtersTableColumns",
				"[{colId:'card',symbol:'endWith',colValue:'33'}]");
		assertEquals(rows("[{card:'6222********2233',pin:'abc'},{card:'6222020200445566',pin:'abc'}]"), runChain(p, rows(CARDS), "S:dataSecurityNode"));
	}
}
