/*
 * Runs nodes that reshape rows and columns through runChain and compares the rows at OUT; the
 * first test checks a router's slice setting instead of a node. Within a test, each runChain draws
 * only the nodes it names, so earlier node definitions under other ids do not take part.
 */
package cn.dornetec.etl.process.engine.drive.impl.compute;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Job 1: column to rows, rows to columns, field to columns, field to rows, one row to many rows, many rows to one row.
 */
class ETLRowsAndColumnsNodesTest extends ETLComputeFlowTestBase {

	@Test
	void aRouterHandsOnASliceOfTheRows() {
		String p = process();
		// from row 3, an end of "--2" takes the two rows before it
		node(p, "E1_OUT", "router", "sourceId", "E1", "targetId", "OUT", "splitData", "1", "startNo", "3", "endNo", "--2");
		// With no nodes, the chain links E1 straight to OUT through router E1_OUT, which is the
		// router defined above; of rows n 0 to 4, start 3 and end --2 leave n 1 and n 2.
		assertEquals(rows("[{n:1},{n:2}]"), runChain(p, rows("[{n:0},{n:1},{n:2},{n:3},{n:4}]")));
	}

	@Test
	void columnsBecomeRowsAndRowsBecomeColumns() {
		String p = process();
		node(p, "C1", "columnToRowsNode", "keyField", "quarter", "tableColumns",
				"[{colId:'amount',sourceFieldId:'q1',keyValue:'Q1'},{colId:'amount',sourceFieldId:'q2',keyValue:'Q2'}]");
		// Each entry turns one source column into a row: quarter takes keyValue, amount takes the
		// value of q1 or q2, and id is copied into each row.
		assertEquals(rows("[{id:1,quarter:'Q1',amount:10},{id:1,quarter:'Q2',amount:20}]"), runChain(p, rows("[{id:1,q1:10,q2:20}]"), "C1:columnToRowsNode"));
		node(p, "C2", "rowsToColumnsNode", "groupbyFieldIds", "id", "keyField", "quarter", "tableColumns",
				"[{colId:'q1',sourceFieldId:'amount',keyValue:'Q1'},{colId:'q2',sourceFieldId:'amount',keyValue:'Q2'}]");
		// Rows are grouped by id; the amount from the Q1 row goes into q1 and the amount from the
		// Q2 row into q2, both as text.
		assertEquals(rows("[{id:7,q1:'10',q2:'20'}]"), runChain(p, rows("[{id:7,quarter:'Q1',amount:10},{id:7,quarter:'Q2',amount:20}]"), "C2:rowsToColumnsNode"));
	}

	@Test
	void fieldIsSplitIntoColumnsAndIntoRows() {
		String p = process();
		node(p, "F1", "fieldToColumnsNode", "fieldId", "name", "symbol", " ", "tableColumns", "[{colId:'first'},{colId:'last'},{colId:'title',defaultValue:'-'}]");
		// The name is split on a space and the parts fill first and last in order; title gets no
		// part and takes its default '-'.
		assertEquals(rows("[{id:1,first:'Ada',last:'Lovelace',title:'-'}]"), runChain(p, rows("[{id:1,name:'Ada Lovelace'}]"), "F1:fieldToColumnsNode"));
		node(p, "F2", "fieldToRowsNode", "fieldId", "tags", "symbol", ",", "restSeqNo", "1", "seqFieldId", "no");
		// tags are split on commas into one row per part, numbered in no; the numbering starts
		// again at 1 for each input row, so id 2 gets no 1.
		assertEquals(rows("[{id:1,tags:'a',no:1},{id:1,tags:'b',no:2},{id:2,tags:'c',no:1}]"),
				runChain(p, rows("[{id:1,tags:'a,b'},{id:2,tags:'c'}]"), "F2:fieldToRowsNode"));
	}

	@Test
	void oneRowBecomesManyAndManyBecomeOne() {
		String p = process();
		node(p, "M1", "oneRowToMulRowsNode", "tableColumns", "[{colId:['id','a']},{colId:['id','b']}]");
		// Each entry lists the fields of one output row, so id is repeated in both.
		assertEquals(rows("[{id:1,a:'x'},{id:1,b:'y'}]"), runChain(p, rows("[{id:1,a:'x',b:'y'}]"), "M1:oneRowToMulRowsNode"));
		node(p, "M2", "mulRowsToOneRowNode", "mergeOption", "0");
		// On a shared field the later row's value wins, so a 1 then a 3 gives a 3; b and c are
		// taken from whichever row has them.
		assertEquals(rows("[{a:3,b:2,c:4}]"), runChain(p, rows("[{a:1,b:2},{a:3,c:4}]"), "M2:mulRowsToOneRowNode"));
	}
}
