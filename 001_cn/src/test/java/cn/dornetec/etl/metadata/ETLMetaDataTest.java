package cn.dornetec.etl.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.dornetec.etl.process.ETLFlowTestBase;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Job: metadata management of the data models of MariaDB tables, the lineage of their tables, and the update of
 * old data into an application. The data models are kept by the data model DAO of the platform
 * (cn.dornetec.framework.dm).
 */
class ETLMetaDataTest extends ETLFlowTestBase {

	@BeforeEach
	void models() throws Exception {
		sql(maria(), "drop table if exists meta_src", "create table meta_src(id int primary key, name varchar(50))");
		dataSources();
		// the data model of the MariaDB table meta_src with its two columns (under the model's id), as the data model urls keep it
		mongoClient.getDatabase("SYSDB").getCollection("P_ModelConfig").deleteMany(new Document());
		mongoClient.getDatabase("SYSDB").getCollection("P_ModelColumnConfig").deleteMany(new Document());
		ObjectId id = new ObjectId();
		mongoClient.getDatabase("SYSDB").getCollection("P_ModelConfig").insertOne(new Document("_id", id).append("id", id.toHexString()).append("modelId", "m_src").append("modelName", "源表")
				.append("dbConnId", "ds_maria").append("tableName", "meta_src").append("applicationId", "etlmeta").append("categoryId", "c1")
				.append("creator", "admin").append("modelLevel", 1));
		for (String col : new String[] { "id", "name" }) {
			mongoClient.getDatabase("SYSDB").getCollection("P_ModelColumnConfig").insertOne(new Document("parentId", id.toHexString()).append("colId", col));
		}
	}

	@Test
	void modelsOfAMariaDbTableAreListedWithTheFlowsThatReadIt() {
		post("/rest/core/appservicecategory/save", form("appId", "etl", "categoryId", "etlmeta.metadataCategory", "parentNodeId", "root", "nodeText", "ODS", "nodeId", "c1"), login());
		assertEquals("[{\"text\":\"源表(meta_src)\",\"value\":\"meta_src\"}]", getText("/rest/etl/metadata/select/all?applicationId=etlmeta", login()).getBody());
		// the page of models counts the columns of each
		assertEquals(2, get("/rest/etl/metadata/listByPage", login()).getBody().getJSONArray("rows").getJSONObject(0).getIntValue("serviceCount"));
		// the tree of the application's metadata categories, the default category last
		JSONArray tree = JSON.parseArray(getText("/rest/etl/metadata/select?categoryId=etlmeta.metadataCategory&applicationId=etlmeta", login()).getBody());
		assertEquals("ODS 源表(ds_maria.meta_src) 缺省分类", tree.getJSONObject(0).getString("label") + " "
				+ tree.getJSONObject(0).getJSONArray("children").getJSONObject(0).getString("label") + " " + tree.getJSONObject(1).getString("label"));
		String processId = newProcess("metaflow");
		node(processId, "T1", "sqlReadNode", "dbConnId", "ds_maria", "sqlCode", "select id,name from meta_src", "tableName", "meta_src");
		JSONObject used = get("/rest/etl/metadata/process?configId=m_src", login()).getBody().getJSONArray("rows").getJSONObject(0);
		assertEquals("metaflow T1", used.getString("processName") + " " + used.getString("pNodeId"));
		assertEquals("元数据模型不存在!", get("/rest/etl/metadata/process?configId=nosuch", login()).getBody().getString("msg"));
	}

	@Test
	void theLineageOfATableFollowsTheRelationshipsOfTheFlows() {
		String processId = newProcess("lineage");
		post("/rest/etl/process/save", form("id", get("/rest/etl/process/" + processId, login()).getBody().getString("id"), "processId", processId,
				"configName", "lineage", "applicationId", "etltest", "state", "2", "relationshipColumns",
				"[{\"srcTableName\":\"meta_src\",\"targetTableName\":\"meta_dw\"},{\"srcTableName\":\"meta_dw\",\"targetTableName\":\"meta_ads\"}]"), login());
		JSONObject graph = get("/rest/etl/relationship/metatable/link?tableName=meta_dw", login()).getBody();
		assertEquals("[{\"remark\":\"\",\"source\":\"meta_src\",\"target\":\"meta_dw\"},{\"remark\":\"\",\"source\":\"meta_dw\",\"target\":\"meta_ads\"}]",
				graph.getString("links"));
		// a table with a data model takes the model's level and data source
		JSONObject source = graph.getJSONArray("nodes").getJSONObject(0);
		assertEquals("meta_src 1 ds_maria ", source.getString("name") + " " + source.getString("level") + " " + source.getString("dataSourceId"));
		// a table loaded from itself ends its lineage instead of recursing forever
		String loop = newProcess("loop");
		post("/rest/etl/process/save", form("id", get("/rest/etl/process/" + loop, login()).getBody().getString("id"), "processId", loop,
				"configName", "loop", "applicationId", "etltest", "state", "2", "relationshipColumns", "[{\"srcTableName\":\"meta_loop\",\"targetTableName\":\"meta_loop\"}]"), login());
		assertEquals("[{\"remark\":\"\",\"source\":\"meta_loop\",\"target\":\"meta_loop\"}]",
				get("/rest/etl/relationship/metatable/link?tableName=meta_loop", login()).getBody().getString("links"));
	}

	@Test
	void theUpdateMovesDataWithoutAnApplicationIntoOne() {
		mongoClient.getDatabase("SYSDB").getCollection("P_ModelConfig").updateOne(new Document("modelId", "m_src"), new Document("$set", new Document("appId", "etl")));
		assertEquals("共成功升级(1)条数据到ETL01应用中!", get("/rest/etl/apps/update/v45?applicationId=ETL01", login()).getBody().getString("msg"));
		assertEquals("ETL01", mongoClient.getDatabase("SYSDB").getCollection("P_ModelConfig").find().first().getString("applicationId"));
		assertEquals("ETL公共应用", get("/rest/etl/apps/getByApplicationId?applicationId=ETL01", login()).getBody().getString("applicationName"));
		assertEquals("应用Id(ETL01)已经存在,如果要重复执行升级reUpdate请传入true!", get("/rest/etl/apps/update/v45?applicationId=ETL01", login()).getBody().getString("msg"));
	}
}
