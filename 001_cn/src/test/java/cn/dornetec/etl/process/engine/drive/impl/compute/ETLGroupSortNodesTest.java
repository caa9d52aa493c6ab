/*
 * Runs groupby, summary, sort, sequence and tag nodes on small row sets through runChain and
 * compares the rows at OUT. PAY is the shared input: dept a has pay 10 and 20, and dept b has pay
 * 5.
 */
package cn.dornetec.etl.process.engine.drive.impl.compute;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Job 3: group by, summary, sort (ascending and descending), sequence, tag (record total: ETLFilterJoinNodesTest).
 */
class ETLGroupSortNodesTest extends ETLComputeFlowTestBase {

	private static final String PAY = "[{dept:'a',pay:10},{dept:'b',pay:5},{dept:'a',pay:20}]";

	@Test
	void groupByCountsAndComputesPerGroup() {
		String p = process();
		// Groups by dept, counting rows into n and computing pay into total; with type 2 the total
		// for a is 10+20=30.0.
		node(p, "G", "dataGroupbyNode", "groupbyType", "2", "groupbyFieldIds", "dept", "groupbyComputeFieldId", "pay", "totalFieldId", "n",
				"computeResultFieldId", "total");
		assertEquals(rows("[{dept:'a',n:2,total:30.0},{dept:'b',n:1,total:5.0}]"), runChain(p, rows(PAY), "G:dataGroupbyNode"));
		// Only groupbyType changes, and type 3 gives the mean over the same fields: a becomes
		// (10+20)/2=15.0.
		node(p, "G", "dataGroupbyNode", "groupbyType", "3");
		assertEquals(rows("[{dept:'a',n:2,total:15.0},{dept:'b',n:1,total:5.0}]"), runChain(p, rows(PAY), "G:dataGroupbyNode"));
	}

	@Test
	void summaryAppendsATotalRow() {
		String p = process();
		node(p, "S", "dataSummaryNode", "saveType", "1", "decimalNum", "2", "tableColumns", "[{sumType:'sum',oldColId:'pay'},{sumType:'count',colId:'n'}]");
		// A total row is appended after the data rows, with pay summed to 35 as text and n
		// counting the 3 rows.
		assertEquals(rows(PAY.replace("]", ",{pay:'35',n:3}]")), runChain(p, rows(PAY), "S:dataSummaryNode"));
	}

	@Test
	void sortOrdersByEachFieldInItsDirection() {
		String p = process();
		node(p, "S", "dataSortNode", "tableColumns", "[{colId:'dept',sortFlag:true,isAscFlag:true},{colId:'pay',sortFlag:true,isAscFlag:false}]");
		// Sorting is by dept ascending first, then by pay descending within a dept, so a's 20
		// comes before a's 10.
		assertEquals(rows("[{dept:'a',pay:20},{dept:'a',pay:10},{dept:'b',pay:5}]"), runChain(p, rows(PAY), "S:dataSortNode"));
	}

	@Test
	void sequenceAndTagWriteTheirFields() {
		String p = process();
		node(p, "Q", "sequenceNode", "seqType", "0", "fieldId", "no", "startNum", "100", "addNum", "10", "minLength", "5", "seqNumStartStr", "NO");
		node(p, "T", "dataTagNode", "tagType", "1", "tableColumns", "[{colId:'src',colType:'field',colValue:'p-${processId}'}]");
		assertEquals(rows("[{id:1,no:'NO00100',P_TAG_IUD:'I',src:'p-" + p + "'},{id:2,no:'NO00110',P_TAG_IUD:'I',src:'p-" + p + "'}]"),
				runChain(p, rows("[{id:1},{id:2}]"), "Q:sequenceNode", "T:dataTagNode"));
	}
}
