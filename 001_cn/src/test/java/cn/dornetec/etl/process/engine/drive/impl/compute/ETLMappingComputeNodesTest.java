/*
 * Runs field mapping, value mapping, value compute, transform and generation nodes through
 * runChain. It checks the rows at OUT, or that a bad expression ends the run with the engine's
 * error answer. The transform test stores a rule built from RULE with rule() before it defines its
 * node, and ETLCryptSecurityNodesTest builds its masking rule from the same template.
 */
package cn.dornetec.etl.process.engine.drive.impl.compute;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Job 4: field mapping, value mapping, value compute, data transform, data generation.
 */
class ETLMappingComputeNodesTest extends ETLComputeFlowTestBase {

	/**
	 * The first %s is the class name and the second is an expression over v, the field's current
	 * text; its result is put back into the field, and execute returns "1".
	 */
	static final String RULE = "package rules; import cn.dornetec.etl.base.*; import org.bson.Document;\n"
			+ "public class %s implements IETLBaseEvent { public String execute(IETLBaseProcessEngine engine, Document node, Document row, String fieldId, String params) {\n"
			+ " String v = row.getString(fieldId); row.put(fieldId, %s); return \"1\"; } }";

	@Test
	void fieldAndValueMappingsRenameCopyAndMapValues() {
		String p = process();
		// nm is copied into name and, with transfer set, no longer appears in the output; id is
		// copied into both code and key.
		node(p, "F", "fieldMappingNode", "patternFlag", "0", "tableColumns", "[{sourceColId:'nm',colId:'name',transfer:true},{sourceColId:'id',colId:'code,key'}]");
		// Each entry maps one sex value into sexName; ${name} in a target takes the row's name,
		// which exists only because F runs before V.
		node(p, "V", "valueMappingNode", "tableColumns",
				"[{colId:'sex',newColId:'sexName',symbol:'=',colValue:'1',targetValue:'male'},{colId:'sex',newColId:'sexName',symbol:'=',colValue:'2',targetValue:'female ${name}'}]");
		assertEquals(rows("[{id:1,sex:'1',name:'x',code:1,key:1,sexName:'male'},{id:2,sex:'2',name:'y',code:2,key:2,sexName:'female y'}]"),
				runChain(p, rows("[{id:1,nm:'x',sex:'1'},{id:2,nm:'y',sex:'2'}]"), "F:fieldMappingNode", "V:valueMappingNode"));
	}

	@Test
	void valueComputeRunsItsExpressionsAndAWrongExpressionFailsTheRun() {
		String p = process();
		node(p, "C", "valueComputeNode", "tableColumns", "[{colId:'sum',expression:'A+B',colId_a:'a',colId_b:'b',valueType:'double'},"
				+ "{colId:'text',expression:'A+-+B',colId_a:'a',colId_b:'b'},{colId:'x',expression:'A*B+1',colId_a:'a',colId_b:'b',valueType:'double',precision:'1'}]");
		// sum is 1.5+3 = 4.5, text joins a and b with a literal minus as 1.5-3, and x is 1.5×3+1 =
		// 5.5 at precision 1.
		assertEquals(rows("[{a:1.5,b:3,sum:4.5,text:'1.5-3',x:5.5}]"), runChain(p, rows("[{a:1.5,b:3}]"), "C:valueComputeNode"));
		node(p, "C", "valueComputeNode", "tableColumns", "[{colId:'x',expression:'A*/B',colId_a:'a',colId_b:'b'}]");
		assertChainFails(p, rows("[{a:1.5,b:3}]"), "C:valueComputeNode");
	}

	@Test
	void valueComputeDividesIntegersWithoutTruncating() {
		String p = process();
		node(p, "C", "valueComputeNode", "tableColumns", "[{colId:'q',expression:'A/B',colId_a:'a',colId_b:'b',valueType:'int'}]");
		// Even with valueType int, 7/2 gives 3.5 rather than 3.
		assertEquals(rows("[{a:7,b:2,q:3.5}]"), runChain(p, rows("[{a:7,b:2}]"), "C:valueComputeNode"));
	}

	@Test
	void transformRunsItsRuleOnTheRowsThatPassTheFilters() {
		rule("upperName", String.format(RULE, "UpperName", "v.toUpperCase()"));
		String p = process();
		node(p, "T", "dataTransformNode", "andFlag", "and", "tableColumns", "[{colId:'name',ruleId:'upperName'}]", "filtersTableColumns",
				"[{colId:'age',symbol:'>=',colValue:'18'}]");
		// Only rows with age >= 18 get the rule: ann becomes ANN, while bob, aged 9, stays as he
		// was.
		assertEquals(rows("[{name:'ANN',age:20},{name:'bob',age:9}]"), runChain(p, rows("[{name:'ann',age:20},{name:'bob',age:9}]"), "T:dataTransformNode"));
	}

	@Test
	void generationMakesRowsFromDefaultValues() {
		String p = process();
		// Three rows are made from no input; type is always t and color is one of the ||-separated
		// choices, so the check accepts red or blue for each row.
		node(p, "G", "dataGenerationNode", "maxCount", "3", "tableColumns", "[{colId:'type',defaultValue:'t'},{colId:'color',defaultValue:'red||blue'}]");
		JSONArray out = runChain(p, null, "G:dataGenerationNode");
		assertEquals(3, out.size());
		out.forEach(row -> assertTrue(Arrays.asList("t red", "t blue").contains(((JSONObject) row).getString("type") + " " + ((JSONObject) row).getString("color")), row.toString()));
	}
}
