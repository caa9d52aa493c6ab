/*
 * Checks the relationship and dependency graph endpoints against flows that are saved but never
 * run. The graphs come from the node settings and from the parent links of processes. The tables
 * named in the nodes therefore never need to exist.
 */
package cn.dornetec.etl.process.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.dornetec.etl.process.ETLFlowTestBase;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Job: the relationship graphs of the saved flows: data sources, tables flowing out and in, process dependencies.
 */
class ETLRelationShipReportTest extends ETLFlowTestBase {

	@Test
	void graphsFollowTheSourceAndTargetNodesOfTheFlows() {
		dataSources();
		String processId = newProcess("rel");
		// pNodeRole marks the nodes that the graphs treat as sources and targets, while tableName
		// and dbConnId give the tables and data sources.
		node(processId, "T1", "sqlReadNode", "dbConnId", "ds_maria", "sqlCode", "select id,name from rel_src", "tableName", "rel_src", "pNodeRole", "source");
		node(processId, "T2", "jdbcWriteNode", "dbConnId", "ds_pg", "tableName", "rel_dst", "tableColumns", columns("id*", "name"), "pNodeRole", "target");
		// a second reader of the source table and a second writer of the target table, in the same flow
		node(processId, "T3", "sqlReadNode", "dbConnId", "ds_maria", "sqlCode", "select id,name from rel_src", "tableName", "rel_src", "pNodeRole", "source");
		node(processId, "T4", "jdbcWriteNode", "dbConnId", "ds_pg", "tableName", "rel_dst", "tableColumns", columns("id*", "name"), "pNodeRole", "target");
		JSONObject dataSources = get("/rest/etl/relationship/datasource", login()).getBody();
		// A link is named by its source and target data sources joined with =>.
		assertEquals("ds_maria=>ds_pg", dataSources.getJSONArray("links").getJSONObject(0).getString("name"));
		List<String> nodeIds = dataSources.getJSONArray("nodes").stream().map(n -> ((JSONObject) n).getString("id")).collect(Collectors.toList());
		assertTrue(nodeIds.contains("ds_maria") && nodeIds.contains("ds_pg"), nodeIds.toString());
		// the tables of a data source, each with the target tables (and their columns) that its rows flow into
		JSONObject out = get("/rest/etl/relationship/tables/out?datasourceId=ds_maria", login()).getBody().getJSONArray("children").getJSONObject(0);
		// The target entry puts the data source and the table on two lines and lists the columns
		// of tableColumns, with the asterisk of id removed.
		JSONObject target = out.getJSONArray("children").getJSONObject(0);
		assertEquals("源表:rel_src 目标数据源:ds_pg\n目标表:rel_dst [{\"name\":\"id\"},{\"name\":\"name\"}]",
				out.getString("name") + " " + target.getString("name") + " " + target.getString("children"));
		// The second reader and the second writer of the same tables show up as a second entry
		// rather than being merged.
		assertEquals(2, out.getJSONArray("children").size());
		JSONObject in = get("/rest/etl/relationship/tables/in?datasourceId=ds_pg", login()).getBody().getJSONArray("children").getJSONObject(0);
		assertEquals("目标表:rel_dst 数据源:ds_maria\n源表:rel_src", in.getString("name") + " " + in.getJSONArray("children").getJSONObject(0).getString("name"));
		assertEquals(2, in.getJSONArray("children").size());
	}

	@Test
	void dependencyGraphsFollowTheParentsOfDependentFlows() {
		String parent = newProcess("parent");
		// State 3 with a parentProcessId makes a process depend on another, which gives the chain
		// parent, child, grandchild.
		String child = newProcess("child", "state", "3", "parentProcessId", parent);
		String grandchild = newProcess("grandchild", "state", "3", "parentProcessId", child);
		// Walking up from grandchild nests each parent inside its child, with processName on every
		// level except the root.
		assertEquals(JSON.parseObject("{name:'grandchild',children:[{processName:'child',name:'child',children:[{processName:'parent',name:'parent'}]}]}"),
				get("/rest/etl/processdependent/parent?processId=" + grandchild, login()).getBody());
		assertEquals(JSON.parseObject("{name:'parent',children:[{processName:'child',name:'child',children:[{processName:'grandchild',name:'grandchild'}]}]}"),
				get("/rest/etl/processdependent/sub?processId=" + parent, login()).getBody());
		// a process run by hand (state 2) depends on no parent
		assertEquals(JSON.parseObject("{name:'parent',children:[]}"), get("/rest/etl/processdependent/parent?processId=" + parent, login()).getBody());
	}
}
