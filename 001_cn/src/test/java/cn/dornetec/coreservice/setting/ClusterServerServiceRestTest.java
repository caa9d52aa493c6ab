/*
 * Drives the cluster server endpoints over two status records inserted into P_ClusterServerStatus
 * and the record of the running server: the paged list, the plain list, the service-name list, a
 * switch of the master, a delete and a clear. The master switch posts a warning to the URL held in
 * the system property server.offline.waring.url. The test therefore points that property at a
 * local JDK HttpServer that keeps each request body. A finally block removes the property and
 * stops that server before the records and the warning are checked.
 */
package cn.dornetec.coreservice.setting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.dornetec.framework.core.context.ServerContext;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.springboot.BootTestBase;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.IOUtils;
import org.bson.Document;
import org.junit.jupiter.api.Test;

class ClusterServerServiceRestTest extends BootTestBase {

	@Test
	void clusterServersAreListedSwitchedToMasterWithAWarningAndDeleted() throws Exception {
		MongoCollection<Document> servers = mongoClient.getDatabase("SYSDB").getCollection("P_ClusterServerStatus");
		// Node 1 starts as master with three memory samples; node 2 has one sample and is not
		// master. Both share the cluster flag default and the service etl.
		servers.insertOne(new Document("serverId", "10.0.0.1:8080").append("currentServerClusterFlag", "default").append("currentServiceName", "etl")
				.append("memoryUsage", "40,50,60").append("masterServerFlag", "true").append("editTime", DateTimeUtil.getNow()));
		servers.insertOne(new Document("serverId", "10.0.0.2:8080").append("currentServerClusterFlag", "default").append("currentServiceName", "etl")
				.append("memoryUsage", "70").append("masterServerFlag", "false").append("editTime", DateTimeUtil.getNow()));

		// beside them, this server, whose state the start updates every 30 seconds
		JSONArray rows = get("/rest/core/cluster/server/listByPage", login()).getBody().getJSONArray("rows");
		// The two inserted records plus the one for the running server.
		assertEquals(3, rows.size());
		assertTrue(rows.toJSONString().contains("\"serverId\":\"" + ServerContext.getCurrentServerId() + "\""), rows.toJSONString());
		for (Object row : rows) {
			JSONObject server = (JSONObject) row;
			// The paged list pairs each memory sample with a time, so "40,50,60" comes back with
			// three times.
			assertEquals(server.getString("memoryUsage").split(",").length, server.getString("memoryUsageDateTime").split(",").length);
		}
		JSONArray list = JSON.parseArray(getText("/rest/core/cluster/server/list", login()).getBody());
		assertEquals(3, list.size());
		// Unlike the paged list, the plain list leaves memoryUsage out.
		assertNull(list.getJSONObject(0).get("memoryUsage"));
		JSONArray serviceNames = JSON.parseArray(getText("/rest/core/cluster/server/serviceName/list", login()).getBody());
		// Three servers give only two names although two of them share etl, so equal service names
		// are listed once.
		assertEquals(2, serviceNames.size());
		assertTrue(serviceNames.toJSONString().contains("\"serviceName\":\"etl\""), serviceNames.toJSONString());

		List<String> warnings = new CopyOnWriteArrayList<String>();
		// Port 0 lets the system pick a free port, which is read back through getAddress to build
		// the property's URL.
		HttpServer warningServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		warningServer.createContext("/", exchange -> {
			warnings.add(IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8));
			// A length of -1 sends the 200 with no response body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		warningServer.start();
		System.setProperty("server.offline.waring.url", "http://127.0.0.1:" + warningServer.getAddress().getPort() + "/warn");
		try {
			assertTrue(post("/rest/core/cluster/server/changeMasterServer", form("serverId", "10.0.0.2:8080"), login()).getBody().getBooleanValue("state"));
		} finally {
			System.clearProperty("server.offline.waring.url");
			warningServer.stop(0);
		}
		assertEquals("true", servers.find(Filters.eq("serverId", "10.0.0.2:8080")).first().getString("masterServerFlag"));
		assertEquals("false", servers.find(Filters.eq("serverId", "10.0.0.1:8080")).first().getString("masterServerFlag"));
		// One switch sends exactly one warning; its JSON body carries the message under
		// text.content.
		assertEquals(1, warnings.size());
		assertTrue(new ObjectMapper().readTree(warnings.get(0)).path("text").path("content").asText().contains("主动切换(10.0.0.2:8080)为主服务器"), warnings.get(0));

		String id = servers.find(Filters.eq("serverId", "10.0.0.1:8080")).first().getObjectId("_id").toHexString();
		// Records are deleted by the hex string of their _id, and number reports how many went.
		assertEquals(1, post("/rest/core/cluster/server/delete", form("ids", id), login()).getBody().getIntValue("number"));
		post("/rest/core/cluster/server/clear", form(), login());
		// Clear also removes the running server's own record, so nothing is left.
		assertEquals(0, servers.countDocuments());
	}
}
