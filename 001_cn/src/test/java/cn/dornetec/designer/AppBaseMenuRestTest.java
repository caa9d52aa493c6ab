package cn.dornetec.designer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.dornetec.springboot.BootTestBase;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import com.mongodb.client.MongoCollection;

import org.bson.Document;
import org.junit.jupiter.api.Test;

/**
 * The app menu as a tree of the items of a menu category that the user may see.
 */
class AppBaseMenuRestTest extends BootTestBase {

	private static Document item(String nodeId, String parentNodeId, String menuName, int sort) {
		return new Document("categoryId", "demo.menu").append("nodeId", nodeId).append("parentNodeId", parentNodeId).append("menuName", menuName)
				.append("sort", sort);
	}

	/** the tree of menus with their paths and urls; a menu needing a permission the user lacks is left out; a menu's script changes it */
	@Test
	void theAppMenuTree() {
		MongoCollection<Document> menus = mongoClient.getDatabase("SYSDB").getCollection("P_AppMenuItemConfig");
		menus.insertOne(item("sys", "root", "系统", 1));
		menus.insertOne(item("sys.users", "sys", "用户", 1).append("url", "http://{ip}/users"));
		menus.insertOne(item("secret", "root", "保密", 2).append("permission", "perm.nobody"));
		menus.insertOne(item("dyn", "root", "动态", 3).append("eventCode", "returnDoc.put('menuName', paramDoc.getString('nodeId') + '菜单');"));

		JSONArray tree = JSON.parseArray(getText("/rest/base/menu/tree?categoryId=demo.menu", login()).getBody());
		assertEquals(2, tree.size());
		JSONObject users = tree.getJSONObject(0).getJSONArray("children").getJSONObject(0);
		assertEquals("系统/用户", users.getString("menuPath"));
		assertEquals("demo.menu#sys.users", users.getString("id"));
		assertEquals(false, users.getString("url").contains("{ip}"));
		assertEquals("dyn菜单", tree.getJSONObject(1).getString("menuName"));
		menus.deleteMany(new Document("categoryId", "demo.menu"));
	}
}
