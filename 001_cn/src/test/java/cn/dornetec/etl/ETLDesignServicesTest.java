/*
 * Integration tests that drive the ETL designer's REST endpoints through the inherited helpers
 * (newProcess, saveModel, model, node, run, get, post, form, login). Each test builds its own
 * processes and records, then checks the JSON the server sends back. The bare start-to-end flow
 * from echoFlow is the process under test for debug logs, rules and published APIs. Some checks go
 * straight to MongoDB through mongoClient: one seeds a log database the service must discover, and
 * one confirms that a deletion removed the stored process config.
 */
package cn.dornetec.etl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.dornetec.etl.process.ETLFlowTestBase;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.bson.Document;
import org.junit.jupiter.api.Test;

/**
 * Jobs: debug logs and the log databases, the left menu and the node menu, process rules, ETL applications, the
 * API manager and the execute-test API.
 */
class ETLDesignServicesTest extends ETLFlowTestBase {

	/**
	 * Creates a process and saves a model with only a start node E1 and an end node E2, joined by
	 * route R1, then returns the process id. The model strings follow the id:type pattern for
	 * nodes and the route:from:to pattern for routes, as they do throughout these tests.
	 */
	private String echoFlow(String name) {
		String processId = newProcess(name);
		saveModel(processId, model(new String[] { "E1:start", "E2:end" }, "R1:E1:E2"));
		return processId;
	}

	@Test
	void debugLogsOfARunAndTheLogDatabases() {
		String processId = echoFlow("logged");
		// A run of this bare flow must report resultCode 1 before its logs are inspected.
		assertEquals(1, run(processId).getIntValue("resultCode"));
		// Takes the first log file listed for the process and passes its fileName back to
		// download. The text must contain the node id E1, which shows the run logged its node
		// steps.
		JSONObject file = get("/rest/etl/debuglog/logfiles/list?processId=" + processId, login()).getBody().getJSONArray("files").getJSONObject(0);
		assertTrue(getText("/rest/etl/debuglog/logfiles/download?fileName=" + file.getString("fileName"), login()).getBody().contains("[E1]"));
		// A fileName that climbs out of the log folder with ../ gets an error message in msg
		// instead of file contents.
		assertEquals("非法的文件路径", get("/rest/etl/debuglog/logfiles/download?fileName=/../../pom.xml", login()).getBody().getString("msg"));
		post("/rest/etl/debuglog/processlog/clear", form("processId", processId), login());
		// After the clear, show still returns a LogStr field, and it is empty rather than missing.
		assertEquals("", get("/rest/etl/debuglog/processlog/show?processId=" + processId, login()).getBody().getString("LogStr"));
		// the log databases of the log client: those named like etllog
		mongoClient.getDatabase("ETLLOG_2026").getCollection("P_ETLProcessLog").insertOne(new Document("processId", processId));
		// The single insert creates the database. The exact-string match then requires that this
		// is the only matching database, listed as a text/value pair.
		assertEquals("[{\"text\":\"ETLLOG_2026\",\"value\":\"ETLLOG_2026\"}]", getText("/rest/etl/log/dbname/select", login()).getBody());
	}

	@Test
	void leftMenuAndNodeMenuListTheCategoriesAndTemplates() {
		// Each triple holds a categoryId, a nodeId and the display text, covering the process,
		// rule and node-template category trees that the two menus read.
		for (String[] c : new String[][] { { "etlmenu.processCategory", "p1", "流程分类" }, { "etlmenu.ruleCategory", "r1", "规则分类" },
				{ "etl.nodeTemplateCategory", "t1", "我的节点" } }) {
			post("/rest/core/appservicecategory/save", form("appId", "etl", "categoryId", c[0], "parentNodeId", "root", "nodeText", c[2], "nodeId", c[1]), login());
		}
		JSONObject left = get("/rest/etl/menu/leftnav?applicationId=etlmenu", login()).getBody();
		// Left-navigation node ids join kind, nodeId and text with #, so category p1 becomes
		// process#p1#流程分类. MetaDataCategory has size 0 because no category of that kind was saved.
		assertEquals("process#p1#流程分类 rule#r1#规则分类 0", left.getJSONArray("ProcessCategory").getJSONObject(0).getString("nodeId") + " "
				+ left.getJSONArray("RuleCategory").getJSONObject(0).getString("nodeId") + " " + left.getJSONArray("MetaDataCategory").size());
		// a node saved as a template of the category t1, then saved again over it
		String template = "/rest/etl/process/node/template/";
		post(template + "save", form("templateName", "我的读取", "categoryId", "t1", "pNodeType", "sqlReadNode", "templateTip", "tip", "sqlCode", "select 1"), login());
		// A second save under the same templateName without overData is refused, and the message
		// names the template.
		assertEquals("模板名称(我的读取)已存在!", post(template + "save", form("templateName", "我的读取", "sqlCode", "select 2"), login()).getBody().getString("msg"));
		// With overData=1 the same name overwrites the stored template. The list then holds one
		// row, and getById shows select 2.
		post(template + "save", form("templateName", "我的读取", "overData", "1", "sqlCode", "select 2"), login());
		String id = get(template + "list?categoryId=t1", login()).getBody().getJSONArray("rows").getJSONObject(0).getString("id");
		assertEquals("select 2", get(template + "getById?id=" + id, login()).getBody().getString("sqlCode"));
		// the node menu of the designer: the built-in groups, then the template categories with their templates
		JSONArray menu = JSON.parseArray(getText(template + "list/select", login()).getBody());
		// The first menu group holds built-in node types, and its first child is sqlReadNode. The
		// last group holds the template categories.
		assertEquals("sqlReadNode", menu.getJSONObject(0).getJSONArray("children").getJSONObject(0).getString("nodeType"));
		// The saved template appears under its category with its name, its node type and the id
		// that getById used.
		JSONObject mine = menu.getJSONObject(menu.size() - 1).getJSONArray("children").getJSONObject(0);
		assertEquals("我的读取 sqlReadNode " + id, mine.getString("nodeName") + " " + mine.getString("nodeType") + " " + mine.getString("templateId"));
		// Export answers with the name of the written .bson file in msg.
		assertTrue(post(template + "export", form("ids", id), login()).getBody().getString("msg").endsWith(".bson"));
		post(template + "delete", form("ids", id), login());
		// Deleting that id leaves the t1 category with a total of 0.
		assertEquals(0, get(template + "list?categoryId=t1", login()).getBody().getIntValue("total"));
	}

	@Test
	void processRulesAreSavedSelectedAndFoundInTheirFlows() {
		// Registering the category under etlrule.ruleCategory lets rules with applicationId
		// etlrule be filed under conv.
		post("/rest/core/appservicecategory/save", form("appId", "etl", "categoryId", "etlrule.ruleCategory", "parentNodeId", "root", "nodeText", "转换", "nodeId", "conv"), login());
		post("/rest/etl/rules/save", form("ruleName", "大写", "categoryId", "conv", "applicationId", "etlrule", "ruleId", "upper1", "system", "0"), login());
		// a rule saved without code gets the code of an empty rule class
		JSONObject rule = get("/rest/etl/rules/detail/query/upper1", login()).getBody();
		// The generated class is named ETL_ plus the ruleId. The code is passed as the assertion
		// message, so a failure prints it.
		assertTrue(rule.getString("ruleCode").contains("public class ETL_upper1 implements IETLBaseEvent"), rule.getString("ruleCode"));
		JSONArray select = JSON.parseArray(getText("/rest/etl/rules/select?applicationId=etlrule", login()).getBody());
		// The select tree nests a group, then the category, then its rules. Each rule shows its
		// name as label and its ruleId as value.
		JSONObject selectable = select.getJSONObject(0).getJSONArray("children").getJSONObject(0).getJSONArray("children").getJSONObject(0);
		assertEquals("大写 upper1", selectable.getString("label") + " " + selectable.getString("value"));
		assertEquals(1, get("/rest/etl/rules/list/page?applicationId=etlrule&categoryId=all&system=0", login()).getBody().getIntValue("total"));
		String processId = echoFlow("ruled");
		// A dataTransformNode that names upper1 is what lets /rules/process find this flow by
		// ruleId.
		node(processId, "T1", "dataTransformNode", "ruleId", "upper1");
		assertEquals("ruled", get("/rest/etl/rules/process?ruleId=upper1", login()).getBody().getJSONArray("rows").getJSONObject(0).getString("processName"));
		// Export and delete take the stored id, not the ruleId. The exported JSON names the
		// P_ETLProcessRule collection.
		assertTrue(getText("/rest/etl/rules/export?ids=" + rule.getString("id"), login()).getBody().contains("\"P_ETLProcessRule\""));
		assertEquals(1, post("/rest/etl/rules/delete", form("ids", rule.getString("id")), login()).getBody().getIntValue("number"));
	}

	@Test
	void applicationsAreSavedListedDownloadedAndDeletedWithTheirFlows() {
		// designer is sent as a comma-separated string, and listapps returns it split into an
		// array.
		post("/rest/etl/apps/save", form("applicationId", "etlapp", "applicationName", "应用", "designer", "admin,u2"), login());
		// Reusing an applicationId is refused, and the message names the id.
		assertEquals("应用id(etlapp)已经存在请更换其他id!", post("/rest/etl/apps/save", form("applicationId", "etlapp", "applicationName", "again"), login()).getBody().getString("msg"));
		String processId = newProcess("inapp", "applicationId", "etlapp");
		// The listing may hold other applications, so etlapp is picked out on the client side.
		JSONObject listed = JSON.parseArray(getText("/rest/etl/apps/listapps?categoryId=*", login()).getBody()).stream().map(a -> (JSONObject) a)
				.filter(a -> "etlapp".equals(a.getString("applicationId"))).findFirst().get();
		// [admin, u2] is the split designer list, and 1 is processCount, which comes from the
		// process created in etlapp.
		assertEquals("[admin, u2] 1", listed.getJSONArray("designer").toJavaList(String.class) + " " + listed.getString("processCount"));
		assertEquals("应用(nosuch)不存在!", get("/rest/etl/apps/info?applicationId=nosuch", login()).getBody().getString("msg"));
		assertTrue(getText("/rest/etl/apps/download?applicationId=etlapp", login()).getBody().contains("\"configName\":\"inapp\""));
		// an application is deleted only when all its processes are disabled (state 0), and its processes with it
		String id = get("/rest/etl/apps/getByApplicationId?applicationId=etlapp", login()).getBody().getString("id");
		// The process still has its initial state, so this delete skips the application: 0
		// deleted, 1 skipped.
		assertEquals("成功删除( 0)个应用,应用还有流程而跳过( 1 )条应用!", post("/rest/etl/apps/delete", form("ids", id), login()).getBody().getString("msg"));
		// Resaving with the stored id and state 0 disables the process, which is the condition the
		// delete checks.
		post("/rest/etl/process/save", form("id", get("/rest/etl/process/" + processId, login()).getBody().getString("id"), "processId", processId, "configName", "inapp",
				"applicationId", "etlapp", "state", "0"), login());
		// This time the application is deleted, and its process config document in SYSDB goes with
		// it.
		assertEquals("成功删除( 1)个应用,应用还有流程而跳过( 0 )条应用!", post("/rest/etl/apps/delete", form("ids", id), login()).getBody().getString("msg"));
		assertEquals(0, mongoClient.getDatabase("SYSDB").getCollection("P_ETLProcessModelConfig").countDocuments(new Document("processId", processId)));
	}

	@Test
	void publishedApisAreListedAndCalledThroughTheExecuteTestApi() {
		String processId = echoFlow("echo");
		String url = "/rest/etl/apitest/" + processId;
		// Maps url to the process for POST calls. The later execute call gets the posted name back
		// in its body.
		post("/rest/etl/process/publish", form("appId", "etl", "processId", processId, "url", url, "method", "POST", "configName", url, "returnData", "1"), login());
		// pageSize=1000 keeps the new API on the single page fetched. The match requires both
		// mapUrl and processId.
		assertTrue(get("/rest/etl/process/api/list?pageSize=1000", login()).getBody().getJSONArray("rows").stream()
				.anyMatch(api -> url.equals(((JSONObject) api).getString("mapUrl")) && processId.equals(((JSONObject) api).getString("processId"))));
		// the url's {processId} is filled from the parameters, the identitytoken header is the current user's
		JSONObject tested = post("/rest/etl/apitest/execute", form("url", rest.getRootUri() + "/rest/etl/apitest/{processId}", "methodType", "POST",
				"inParamsType", "2", "requestBody", "{\"name\":\"x\"}", "inParams", "[{\"paramsId\":\"processId\",\"paramsValue\":\"" + processId + "\"}]",
				"headerParams", "[{\"paramsId\":\"identitytoken\",\"paramsValue\":\"\"}]"), login()).getBody();
		// The called API's response arrives as a string in body, so it is parsed again. resultCode
		// 1 and the echoed name x show the flow ran on the posted JSON.
		JSONObject body = JSON.parseObject(tested.getString("body"));
		assertEquals("1 x", body.getString("resultCode") + " " + body.getString("name"));
		// requestUrl ends with the concrete url, which proves the placeholder was replaced.
		assertTrue(tested.getString("requestUrl").endsWith(url));
		// With no url parameter, the endpoint answers with a message instead of making a call.
		assertEquals("测试的URL不能为空!", post("/rest/etl/apitest/execute", form("methodType", "GET", "inParamsType", "1", "requestBody", "", "headerParams", "[]"), login())
				.getBody().getString("msg"));
	}
}
