/*
 * Checks that incrementDataNode and incrementPageDataNode hand on only those MariaDB inc_src rows
 * that their PostgreSQL target does not hold yet. Each flow reads inc_src through S and writes
 * whatever reaches OUT into its own target through W, so the first run's output becomes what the
 * second run compares against. The increment flow reads inc_dst through T as a second stream,
 * while the page node is given inc_page_dst as its own table.
 */
package cn.dornetec.etl.process.engine.drive.impl.compute;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONArray;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job 6: increment data and increment page data: MariaDB's inc_src against PostgreSQL's copies, which a write node
 * after the increment keeps; a second run hands on only the new rows.
 */
class ETLIncrementNodesTest extends ETLComputeFlowTestBase {

	private static final String KEYS = "[{colId:'id',primaryKey:true},{colId:'name',joinField:true}]";

	@BeforeAll
	static void tables() throws Exception {
		// Recreates all three tables once before the class runs, so the source starts with rows 1
		// and 2 and both targets start empty.
		sql(maria(), "drop table if exists inc_src", "create table inc_src(id int primary key, name varchar(20))", "insert into inc_src values (1,'a'),(2,'b')");
		sql(pg(), "drop table if exists inc_dst", "create table inc_dst(id int primary key, name varchar(20))", "drop table if exists inc_page_dst",
				"create table inc_page_dst(id int primary key, name varchar(20))");
	}

	private String incrementFlow(String target) {
		String p = process();
		node(p, "S", "sqlReadNode", "dbConnId", "ds_maria", "tableName", "inc_src", "sqlCode", "select id,name from inc_src");
		// W comes after OUT, so the rows checked at OUT are exactly the rows stored for the next
		// run to compare against.
		node(p, "W", "jdbcWriteNode", "dbConnId", "ds_pg", "tableName", target, "writeType", "3", "tableColumns", columns("id*", "name"));
		return p;
	}

	@Test
	void aSecondRunHandsOnOnlyTheNewRows() throws Exception {
		dataSources();
		String inc = incrementFlow("inc_dst");
		node(inc, "T", "sqlReadNode", "dbConnId", "ds_pg", "tableName", "inc_dst", "sqlCode", "select id,name from inc_dst");
		node(inc, "I", "incrementDataNode", "sourceNodeIds", "S", "tableColumns", KEYS);
		String[] incNodes = { "S:sqlReadNode", "T:sqlReadNode", "I:incrementDataNode", "W:jdbcWriteNode" };
		String[] incLinks = { "R1:E1:S", "R2:E1:T", "R3:S:I", "R4:T:I", "R5:I:OUT", "R6:OUT:W", "R7:W:E2" };
		String page = incrementFlow("inc_page_dst");
		node(page, "P", "incrementPageDataNode", "dbConnId", "ds_pg", "tableName", "inc_page_dst", "tableColumns", KEYS);
		String[] pageNodes = { "S:sqlReadNode", "P:incrementPageDataNode", "W:jdbcWriteNode" };
		String[] pageLinks = { "R1:E1:S", "R2:S:P", "R3:P:OUT", "R4:OUT:W", "R5:W:E2" };
		JSONArray all = rows("[{id:1,name:'a',P_TAG_IUD:'I'},{id:2,name:'b',P_TAG_IUD:'I'}]");
		// On the first run both targets are empty, so both source rows come through, each tagged
		// I.
		assertEquals(all, runFlow(inc, "3", null, incNodes, incLinks).getJSONArray("data"));
		assertEquals(all, runFlow(page, "3", null, pageNodes, pageLinks).getJSONArray("data"));
		// A third source row is added; rows 1 and 2 are now in both targets, so each flow must
		// hand on only row 3.
		sql(maria(), "insert into inc_src values (3,'c')");
		JSONArray added = rows("[{id:3,name:'c',P_TAG_IUD:'I'}]");
		assertEquals(added, runFlow(inc, "3", null, incNodes, incLinks).getJSONArray("data"));
		assertEquals(added, runFlow(page, "3", null, pageNodes, pageLinks).getJSONArray("data"));
	}
}
