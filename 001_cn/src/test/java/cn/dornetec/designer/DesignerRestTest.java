/*
 * Exercises the design endpoints: service categories of the app demo as a tree with unique
 * nodeIds, a grid filtered by creator, export and import as install data, the general category
 * tree, the portal modules and counts, and the system update URL. saveCategory fills in appId,
 * categoryId and a root parent and lets the caller override any of them, so the category tests
 * build one shared tree. Export files are written under AttachmentsPath, which a static block sets
 * when the class loads. Imports go through AttachmentRestTest.importBson with an installOption of
 * 0 or 1.
 */
package cn.dornetec.designer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.dornetec.coreservice.attachment.AttachmentRestTest;
import cn.dornetec.springboot.BootTestBase;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.springframework.util.MultiValueMap;

class DesignerRestTest extends BootTestBase {

	static {
		System.setProperty("AttachmentsPath", System.getProperty("java.io.tmpdir") + "/dornetec-test-attachments");
	}

	/**
	 * Base path of the service-category endpoints.
	 */
	private static final String CATEGORY = "/rest/core/appservicecategory";

	/**
	 * For endpoints that answer with a bare JSON array rather than an object.
	 */
	private JSONArray getArray(String url) {
		return JSON.parseArray(getText(url, login()).getBody());
	}

	/** saves a node of the category demo.ServiceCategory of the app demo, under root unless parentNodeId is given */
	private JSONObject saveCategory(String... keyValues) {
		// The defaults place a node under root of demo.ServiceCategory in the app demo.
		MultiValueMap<String, String> form = form("appId", "demo", "categoryId", "demo.ServiceCategory", "parentNodeId", "root");
		for (int i = 0; i < keyValues.length; i += 2) {
			// Pairs are read as key then value, and set replaces a default. For example,
			// "parentNodeId", "order" moves the node under order. An odd count of arguments throws
			// on the last key.
			form.set(keyValues[i], keyValues[i + 1]);
		}
		return post(CATEGORY + "/save", form, login()).getBody();
	}

	/** service categories: a tree of nodes, nodeIds unique in their category, renamed with their children, exported, deleted */
	@Test
	void serviceCategoriesAsATree() {
		saveCategory("nodeText", "订单", "nodeId", "order", "sort", "1");
		saveCategory("nodeText", "查询", "nodeId", "order.query", "parentNodeId", "order");
		// The select tree gives the top nodes with their children, using the nodeId as value.
		JSONObject order = getArray(CATEGORY + "/treejson/select?categoryId=demo.ServiceCategory&rootName=x").getJSONObject(0);
		assertEquals("order.query", order.getJSONArray("children").getJSONObject(0).getString("value"));
		// serviceCount is 0 because no service is filed in the category.
		assertEquals("0", getArray(CATEGORY + "/treejson/leftmenu?categoryId=demo.ServiceCategory").getJSONObject(0).getString("serviceCount"));
		JSONObject grid = get(CATEGORY + "/treejson/grid?appId=demo&system=0&categoryId=demo.ServiceCategory", login()).getBody();
		// The grid row's id is the record id that the edit, validate and delete calls take.
		String id = grid.getJSONArray("rows").getJSONObject(0).getString("id");

		assertEquals("order已经存在,请更换其他nodeId!", saveCategory("nodeText", "x", "nodeId", "order").getString("msg"));
		// "Root" is refused as well, so root is matched without regard to case.
		assertEquals("唯一id不能为root!", saveCategory("nodeText", "x", "nodeId", "Root").getString("msg"));
		assertEquals("Nodeid重复", get(CATEGORY + "/validate/nodeid?categoryId=demo.ServiceCategory&nodeId=order", login()).getBody().getString("msg"));
		// With the node's own id passed, its nodeId passes, so a node can be saved again with its
		// own nodeId.
		assertTrue(get(CATEGORY + "/validate/nodeid?categoryId=demo.ServiceCategory&nodeId=order&id=" + id, login()).getBody().getBooleanValue("state"));

		// Renaming to the nodeId of another node is refused just like a new duplicate.
		assertEquals("order.query已经存在,请更换其他nodeId!", saveCategory("id", id, "nodeText", "订单", "nodeId", "order.query").getString("msg"));
		saveCategory("id", id, "nodeText", "订单", "nodeId", "orders", "sort", "1");
		order = getArray(CATEGORY + "/treejson/select?categoryId=demo.ServiceCategory&rootName=x").getJSONObject(0);
		assertEquals("orders", order.getString("value"));
		// After order becomes orders its child is still listed under it, so the children follow a
		// changed nodeId.
		assertEquals(1, order.getJSONArray("children").size());

		// One id is deleted and number is 1, yet no record of the category remains, so the child
		// goes with its parent.
		assertEquals("1", post(CATEGORY + "/delete", form("ids", id), login()).getBody().getString("number"));
		assertEquals(0, mongoClient.getDatabase("SYSDB").getCollection("AppServiceCategory").countDocuments(new Document("categoryId", "demo.ServiceCategory")));
	}

	/** a user who is no administrator sees in the grid only the categories they made */
	@Test
	void aDesignerSeesTheirOwnCategories() {
		post("/rest/core/org/user/save", form("userId", "d.one", "userName", "设计者", "password", "Design1"), login());
		// The new user logs in and their identitytoken is used for the designer's own calls.
		String designer = post("/rest/core/auth/login", form("userName", "d.one", "password", "Design1"), null).getBody().getString("identitytoken");
		saveCategory("nodeText", "管理员的", "nodeId", "by.admin");
		post(CATEGORY + "/save", form("appId", "demo", "categoryId", "demo.ServiceCategory", "parentNodeId", "root", "nodeText", "我的", "nodeId", "by.designer"), designer);
		// By default a user who is not an administrator sees only the rows they created.
		// creatorOnly=false shows both rows.
		JSONArray rows = get(CATEGORY + "/treejson/grid?appId=demo&system=0&categoryId=demo.ServiceCategory", designer).getBody().getJSONArray("rows");
		assertEquals(1, rows.size());
		assertEquals("by.designer", rows.getJSONObject(0).getString("nodeId"));
		assertEquals(2, get(CATEGORY + "/treejson/grid?appId=demo&system=0&categoryId=demo.ServiceCategory&creatorOnly=false", designer).getBody().getJSONArray("rows").size());
		mongoClient.getDatabase("SYSDB").getCollection("AppServiceCategory").deleteMany(new Document("categoryId", "demo.ServiceCategory"));
		post("/rest/core/org/user/delete", form("userId", "d.one"), login());
	}

	/** an exported category, uploaded and imported again as install data; kept data stays unless overwritten */
	@Test
	void importOfExportedDesignData() throws Exception {
		String id = saveCategoryAndGetId("导出", "export.me");
		// The export answers with the file path in msg, and the file is read straight from disk.
		String exportFile = post(CATEGORY + "/export", form("ids", id), login()).getBody().getString("msg");
		byte[] data = Files.readAllBytes(new File(exportFile).toPath());
		post(CATEGORY + "/delete", form("ids", id), login());

		// With option 0 a record is imported only when it is absent. After the delete it is
		// imported (1), after the edit it is skipped (0), and option 1 overwrites it, which
		// restores 导出.
		assertEquals("成功导入(1)条数据,运行时需要清理缓存才能生效!", importFile(data, "0"));
		assertEquals("导出", get(CATEGORY + "/" + id, login()).getBody().getString("nodeText"));
		saveCategory("id", id, "nodeText", "改过", "nodeId", "export.me");
		assertEquals("成功导入(0)条数据,运行时需要清理缓存才能生效!", importFile(data, "0"));
		assertEquals("成功导入(1)条数据,运行时需要清理缓存才能生效!", importFile(data, "1"));
		assertEquals("导出", get(CATEGORY + "/" + id, login()).getBody().getString("nodeText"));
		// No .bson upload is left in FILEDB, so each import removes the package it read.
		assertEquals(0, mongoClient.getDatabase("FILEDB").getCollection("fs.files").countDocuments(new Document("filename", new Document("$regex", "\\.bson$"))));
		// An import with nothing uploaded gives this message instead of an import count.
		assertEquals("未发现要导入的数据包文件,请重新上传!", post("/rest/core/import/bson", form("installOption", "1"), login()).getBody().getString("msg"));
		post(CATEGORY + "/delete", form("ids", id), login());
	}

	private String saveCategoryAndGetId(String nodeText, String nodeId) {
		saveCategory("nodeText", nodeText, "nodeId", nodeId);
		return mongoClient.getDatabase("SYSDB").getCollection("AppServiceCategory").find(new Document("nodeId", nodeId)).first().getString("id");
	}

	private String importFile(byte[] data, String installOption) {
		return AttachmentRestTest.importBson(data, installOption, login());
	}

	/** the general category tree: nodes under root, no deletion of a node with children */
	@Test
	void categoryTreeNodes() {
		String url = "/rest/core/category/node";
		// Without parentNodeId the node goes under root.
		post(url + "/save", form("categoryId", "demo.tree", "nodeText", "文档A", "nodeId", "a"), login());
		post(url + "/save", form("categoryId", "demo.tree", "parentNodeId", "a", "nodeText", "文档A1", "nodeId", "a1"), login());
		// The select JSON wraps the tree in a root node named by rootName, so a1 sits two levels
		// below it.
		JSONObject root = getArray(url + "/syncGetSelectControlJson?categoryId=demo.tree&rootName=文档").getJSONObject(0);
		assertFalse(root.getBooleanValue("isLeaf"));
		assertEquals("a1", root.getJSONArray("children").getJSONObject(0).getJSONArray("children").getJSONObject(0).getString("value"));
		assertEquals(1, JSON.parseObject(getText(url + "/syncListAllNodeTreeJson?categoryId=demo.tree&rootName=文档&creatorOnly=1", login()).getBody()).getIntValue("totalRecords"));
		assertEquals("Nodeid重复", get(url + "/validate?categoryId=demo.tree&nodeId=a1", login()).getBody().getString("msg"));

		List<String> ids = new ArrayList<String>();
		// The first id is taken as a and the second as a1, in the order the nodes were saved.
		getArray(url + "/listAllNodes?categoryId=demo.tree").forEach(node -> ids.add(((JSONObject) node).getString("id")));
		// A node that still has children is refused.
		assertEquals("文档A还有子节点删除失败!", post(url + "/delete", form("ids", ids.get(0)), login()).getBody().getString("msg"));
		assertEquals("成功删除(1)个节点!", post(url + "/delete", form("ids", ids.get(1)), login()).getBody().getString("msg"));
		// Only a is left after a1 is deleted.
		assertEquals(1, get(url + "/listByPage?categoryId=demo.tree", login()).getBody().getIntValue("total"));
	}

	/** the portal: modules (configured ones by role), no warning without an SN end date, unread warnings counted */
	@Test
	void portalModulesAndCounts() {
		// bi needs core.superadmin, which the admin login passes; hidden needs a role nobody has;
		// all has no role, so it is shown to everyone.
		String modules = "[{\"id\":\"bi\",\"role\":\"core.superadmin\"},{\"id\":\"hidden\",\"role\":\"nobody\"},{\"id\":\"all\"}]";
		post("/rest/core/platform/temlateconfigs/save", form("configId", "ProductHomePageModules", "configValue", modules), login());
		List<String> ids = new ArrayList<String>();
		getArray("/rest/base/portal/modules").forEach(module -> ids.add(((JSONObject) module).getString("id")));
		// The built-in modules come first, then the configured ones that pass their role in the
		// configured order.
		assertEquals(List.of("etl", "cdc", "datasource", "etlMonitor", "org", "bi", "all"), ids);
		mongoClient.getDatabase("SYSDB").getCollection("P_PlatformTemlateConfig").deleteMany(new Document("configId", "ProductHomePageModules"));

		// One warning is unread and one has readFlag true, so the count is 1.
		mongoClient.getDatabase("SYSDB").getCollection("P_WarningMessage").insertMany(List.of(new Document("userId", "admin"), new Document("userId", "admin").append("readFlag", true)));
		JSONObject warning = get("/rest/base/portal/warning/count", login()).getBody();
		// With no SN end date no expiry warning text is given.
		assertEquals("", warning.getString("warningMessage"));
		assertEquals(1, warning.getIntValue("warningCount"));
		JSONObject menu = get("/rest/base/portal/menu/count", login()).getBody();
		assertEquals(0, menu.getIntValue("noticeCount"));
		assertTrue(menu.getBooleanValue("platform"));
	}

	/** the update url downloads the vendor's update into a Tomcat install: outside one it stops first */
	@Test
	void updateSystemUrl() {
		// Outside a Tomcat install the update stops with state false before any download.
		JSONObject update = get("/rest/base/system/update", login()).getBody();
		assertFalse(update.getBooleanValue("state"));
		assertEquals("该功能只支持tomcat升级", update.getString("msg"));
	}
}
