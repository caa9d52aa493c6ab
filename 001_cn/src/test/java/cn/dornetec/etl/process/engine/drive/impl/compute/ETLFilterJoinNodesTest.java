/*
 * Runs filter, deduplication, split, join, merge, union, value compare and record total nodes, and
 * checks the rows or variables that reach OUT. Single-stream nodes go through runChain. Two-stream
 * nodes sit behind the sqlReadNodes A and B on ds_maria, which twoStreams defines after
 * dataSources() registers the sources, and LINKS wires them to J. Tests redefine J or F in the
 * same process between runs, and the expected rows show J keeping settings that a redefinition
 * leaves out. One test calls ConditionParserUtil directly, with no flow.
 */
package cn.dornetec.etl.process.engine.drive.impl.compute;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.dornetec.etl.process.engine.drive.impl.compute.impl.ConditionParserUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

/**
 * Job 2: data filter, duplicate values, value compare, data split, union all, merge, join (inner, left, cartesian),
 * and job 3's record total; the two-stream nodes get their streams from two SQL read nodes on MariaDB.
 */
class ETLFilterJoinNodesTest extends ETLComputeFlowTestBase {

	/**
	 * Each link is routerId:from:to: E1 feeds both A and B, both feed J, and J goes through OUT to
	 * E2.
	 */
	private static final String[] LINKS = { "RA:E1:A", "RB:E1:B", "RAJ:A:J", "RBJ:B:J", "RJ:J:OUT", "RE:OUT:E2" };

	/** A: k 1 and 2, B: k 2, 2 and 3 */
	private String twoStreams() {
		dataSources();
		String p = process();
		node(p, "A", "sqlReadNode", "dbConnId", "ds_maria", "tableName", "a", "sqlCode", "select 1 k,'x' a union all select 2,'y'");
		node(p, "B", "sqlReadNode", "dbConnId", "ds_maria", "tableName", "b", "sqlCode", "select 2 k,'q' b union all select 2,'r' union all select 3,'s'");
		return p;
	}

	private JSONObject runTwoStreams(String p, String nodeType) {
		// The flow gets null rows because A and B read their own data; outputRows 3 returns what
		// OUT got last, including any variables J set.
		return runFlow(p, "3", null, new String[] { "A:sqlReadNode", "B:sqlReadNode", "J:" + nodeType }, LINKS);
	}

	@Test
	void filterKeepsTheRowsThatMeetAllConditionsAndAWrongConditionFailsTheRun() {
		String p = process();
		node(p, "F", "dataFilterNode", "andFlag", "and", "tableColumns", "[{colId:'age',symbol:'>=',colValue:'18'},{colId:'name',symbol:'startsWith',colValue:'A'}]");
		// Only Ann meets both conditions: Bob fails startsWith A, and Al fails age >= 18.
		assertEquals(rows("[{name:'Ann',age:20}]"), runChain(p, rows("[{name:'Ann',age:20},{name:'Bob',age:30},{name:'Al',age:9}]"), "F:dataFilterNode"));
		// A non-numeric value compared with > makes the node throw, and that ends the run with the
		// engine's error answer.
		node(p, "F", "dataFilterNode", "tableColumns", "[{colId:'age',symbol:'>',colValue:'eighteen'}]");
		assertChainFails(p, rows("[{name:'Ann',age:20}]"), "F:dataFilterNode");
	}

	@Test
	void duplicateRowsKeepTheOneFirstInOrder() {
		String p = process();
		// Rows count as duplicates by k, the field with compareFlag; within one k the row first by
		// v descending is kept, so k 1 keeps v 5 over v 1.
		node(p, "D", "duplicateValueNode", "tableColumns", "[{colId:'k',compareFlag:true},{colId:'v'}]", "orderFieldId", "v", "orderDirection", "DESC");
		assertEquals(rows("[{k:1,v:5},{k:2,v:3}]"), runChain(p, rows("[{k:1,v:1},{k:1,v:5},{k:2,v:3}]"), "D:duplicateValueNode"));
	}

	@Test
	void splitHandsOnOneRowAtATime() {
		String p = process();
		node(p, "S", "dataSplitNode", "endProcessFlag", "0");
		node(p, "N", "dataSummaryNode", "saveType", "5", "tableColumns", "[{sumType:'count',colId:'n'}]");
		// outputRows 1 collects every row that reaches OUT; because the split hands on one row at
		// a time, the count summary sees a single row each pass and writes n 1 on every row.
		JSONArray out = runFlow(p, "1", rows("[{id:1},{id:2},{id:3}]"), new String[] { "S:dataSplitNode", "N:dataSummaryNode" }, "R1:E1:S", "R2:S:N",
				"R3:N:OUT", "R4:OUT:E2").getJSONArray("data");
		assertEquals(rows("[{id:1,n:1},{id:2,n:1},{id:3,n:1}]"), out);
	}

	@Test
	void joinsMatchTheStreams() {
		String p = twoStreams();
		node(p, "J", "dataJoinNode", "sourceNodeId_a", "A", "sourceNodeId_b", "B", "joinCondition", "a.k=b.k", "tableColumns_b", "[{colId:'b'}]",
				"tableColumns", "[{colId:'k'},{colId:'a'},{colId:'b'}]", "joinType", "innerjoin");
		// Only k 2 is in both streams, and it matches once per B row, giving two rows; leftjoin
		// adds A's k 1 with no b.
		assertEquals(rows("[{k:2,a:'y',b:'q'},{k:2,a:'y',b:'r'}]"), runTwoStreams(p, "dataJoinNode").getJSONArray("data"));
		node(p, "J", "dataJoinNode", "joinType", "leftjoin");
		assertEquals(rows("[{k:1,a:'x'},{k:2,a:'y',b:'q'},{k:2,a:'y',b:'r'}]"), runTwoStreams(p, "dataJoinNode").getJSONArray("data"));
		node(p, "J", "dataJoinNode", "joinType", "cartesianjoin");
		// Only joinType changes; a cartesian join pairs 2 A rows with 3 B rows, giving 6.
		assertEquals(6, runTwoStreams(p, "dataJoinNode").getJSONArray("data").size());
	}

	@Test
	void aMergeLeavesTheStreamsThatAJoinWaitsForInPlace() {
		String p = twoStreams();
		node(p, "M", "dataMergeNode", "mergeNodeList", "A,B");
		// the merge's branch stops at its router, so the run goes on to the join
		node(p, "RM", "router", "sourceId", "M", "targetId", "E2", "assertCondition", "3", "condition", "function assert(engine, nodeDoc, nodeId, indoc) { return 0; }");
		node(p, "J", "dataJoinNode", "sourceNodeId_a", "A", "sourceNodeId_b", "B", "joinCondition", "a.k=b.k", "tableColumns_b", "[{colId:'b'}]",
				"tableColumns", "[{colId:'k'},{colId:'a'},{colId:'b'}]", "joinType", "innerjoin");
		// A and B each feed both M and J; the result must equal the plain inner join, which shows
		// that the merge left J's input streams as they were.
		JSONArray joined = runFlow(p, "3", null, new String[] { "A:sqlReadNode", "B:sqlReadNode", "M:dataMergeNode", "J:dataJoinNode" }, "RA:E1:A", "RB:E1:B",
				"RAM:A:M", "RAJ:A:J", "RBM:B:M", "RBJ:B:J", "RM:M:E2", "RJ:J:OUT", "RE:OUT:E2").getJSONArray("data");
		assertEquals(rows("[{k:2,a:'y',b:'q'},{k:2,a:'y',b:'r'}]"), joined);
	}

	@Test
	void conditionFieldReferencesBecomeGetCallsOnce() {
		// Each a.x or b.x becomes a.get("x") or b.get("x"); passing the converted text through
		// again must leave it unchanged, so a reference is never wrapped twice.
		String code = ConditionParserUtil.getConditionStr("a.k=b.k and a.n=b.n");
		assertEquals("a.get(\"k\")=b.get(\"k\") and a.get(\"n\")=b.get(\"n\")", code);
		assertEquals(code, ConditionParserUtil.getConditionStr(code));
	}

	@Test
	void anOrJoinMatchesEachConditionOnItsOwnFields() {
		dataSources();
		String p = process();
		// The data is a trap: A's k 3 equals B's b '3' as text, but the conditions are k=k and
		// a=b, so A's k 3 row must find no partner.
		node(p, "A", "sqlReadNode", "dbConnId", "ds_maria", "tableName", "a", "sqlCode", "select 2 k,'x' a union all select 3,'y'");
		node(p, "B", "sqlReadNode", "dbConnId", "ds_maria", "tableName", "b", "sqlCode", "select 2 k,'q' b union all select 5,'3'");
		node(p, "J", "dataJoinNode", "sourceNodeId_a", "A", "sourceNodeId_b", "B", "joinCondition", "a.k=b.k or a.a=b.b", "tableColumns_b", "[{colId:'b'}]",
				"tableColumns", "[{colId:'k'},{colId:'a'},{colId:'b'}]", "joinType", "innerjoin");
		// Inner keeps only A's k 2 with B's q; left adds A's k 3 with no b.
		assertEquals(rows("[{k:2,a:'x',b:'q'}]"), runTwoStreams(p, "dataJoinNode").getJSONArray("data"));
		node(p, "J", "dataJoinNode", "joinType", "leftjoin");
		assertEquals(rows("[{k:2,a:'x',b:'q'},{k:3,a:'y'}]"), runTwoStreams(p, "dataJoinNode").getJSONArray("data"));
	}

	@Test
	void unionAllMergeValueCompareAndRecordTotalWaitForBothStreams() {
		String p = twoStreams();
		node(p, "J", "dataUnionAllNode", "mergeNodeList", "A,B", "tableColumns", "[{colId:'k'}]");
		// All five rows come through, keeping only k: A's 1 and 2, then B's 2, 2 and 3.
		assertEquals(rows("[{k:1},{k:2},{k:2},{k:2},{k:3}]"), runTwoStreams(p, "dataUnionAllNode").getJSONArray("data"));
		// The merge script puts all of B's rows, then A's first row, into the result in that
		// order.
		node(p, "J", "dataMergeNode", "mergeNodeList", "A,B", "mergeCode", "function run(engine, docs, result) { result.addAll(docs.get('B')); result.add(docs.get('A').get(0)); }");
		assertEquals(rows("[{k:2,b:'q'},{k:2,b:'r'},{k:3,b:'s'},{k:1,a:'x'}]"), runTwoStreams(p, "dataMergeNode").getJSONArray("data"));
		node(p, "J", "dataValueCompareNode", "sourceNodeId_a", "A", "sourceNodeId_b", "B", "fieldId_a", "k", "fieldId_b", "k", "equalType", "A<B");
		JSONObject compared = runTwoStreams(p, "dataValueCompareNode");
		// compareResult and DifferenceCount come back as variables; -4.0 matches A's k sum, 3,
		// minus B's, 7.
		assertEquals("true -4.0", compared.get("compareResult") + " " + compared.get("DifferenceCount"));
		node(p, "J", "dataRecordTotalNode", "resultFieldId", "sameCount", "fieldId_a", "*", "fieldId_b", "*", "equalType", "A=B");
		JSONObject counted = runTwoStreams(p, "dataRecordTotalNode");
		// With * fields, -1 matches A's 2 rows minus B's 3, and sameCount is false.
		assertEquals("false -1", counted.get("sameCount") + " " + counted.get("DifferenceCount"));
	}
}
