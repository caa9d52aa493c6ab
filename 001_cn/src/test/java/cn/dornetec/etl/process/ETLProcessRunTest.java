package cn.dornetec.etl.process;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job 1: start -> SQL read from MariaDB -> write into PostgreSQL -> end.
 */
class ETLProcessRunTest extends ETLFlowTestBase {

	@BeforeAll
	static void tables() throws Exception {
		sql(maria(), "drop table if exists etl_src", "create table etl_src(id int primary key, name varchar(50), amount decimal(10,2))",
				"insert into etl_src values (1,'a',1.50),(2,'b',2.50),(3,'c',3.50)");
		sql(pg(), "drop table if exists etl_dst", "create table etl_dst(id int primary key, name varchar(50), amount decimal(10,2))");
	}

	@Test
	void sqlReadFromMariaDbIsWrittenIntoPostgreSql() throws Exception {
		dataSources();
		String processId = newProcess("maria2pg");
		node(processId, "T1", "sqlReadNode", "dbConnId", "ds_maria", "sqlCode", "select id,name,amount from etl_src order by id", "tableName", "etl_src");
		node(processId, "T2", "jdbcWriteNode", "dbConnId", "ds_pg", "tableName", "etl_dst", "writeType", "2", "tableColumns", columns("id*", "name", "amount"));
		JSONObject saved = saveModel(processId, model(new String[] { "E1:start", "T1:sqlReadNode", "T2:jdbcWriteNode", "E2:end" }, "R1:E1:T1", "R2:T1:T2", "R3:T2:E2"));
		assertEquals(true, saved.getBooleanValue("state"), saved.toJSONString());
		JSONObject result = run(processId);
		System.out.println("RESULT " + result);
		List<String> rows = new ArrayList<String>();
		try (ResultSet rs = pg().createStatement().executeQuery("select id,name,amount from etl_dst order by id")) {
			while (rs.next()) {
				rows.add(rs.getInt(1) + rs.getString(2) + rs.getString(3));
			}
		}
		assertEquals("[1a1.50, 2b2.50, 3c3.50]", rows.toString());
	}
}
