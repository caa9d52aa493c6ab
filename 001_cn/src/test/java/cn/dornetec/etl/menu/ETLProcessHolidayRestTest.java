/*
 * Saves two holiday configurations through the REST urls, then checks that the list of all
 * configurations holds both names and that the SYSDB ETLProcessHolidayConfig collection in MongoDB
 * keeps the dates as they were sent. The stored document's ObjectId is then used to read the entry
 * back by its id and to delete it, after which no document with that _id remains.
 */
package cn.dornetec.etl.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.dornetec.springboot.BootTestBase;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.model.Filters;

import java.util.Arrays;

import org.bson.Document;
import org.junit.jupiter.api.Test;

class ETLProcessHolidayRestTest extends BootTestBase {

	@Test
	void savedHolidaysListBackAndStayInMongo() {
		// Each name is saved with the same single date, and the save answer's state flag must be
		// true for both.
		for (String name : new String[] {"元旦", "春节"}) {
			JSONObject body = new JSONObject();
			body.put("configName", name);
			body.put("holidayDates", Arrays.asList("2027-01-01"));
			assertTrue(post("/rest/etl/process/holiday/save", body, login()).getBody().getBooleanValue("state"));
		}
		JSONArray all = JSON.parseArray(getText("/rest/etl/process/holiday/list/all", login()).getBody());
		// The collection is not cleared first, so the list may hold other entries and each name is
		// looked for anywhere in it.
		assertTrue(all.stream().anyMatch(o -> ((JSONObject) o).getString("configName").equals("元旦")));
		assertTrue(all.stream().anyMatch(o -> ((JSONObject) o).getString("configName").equals("春节")));

		Document stored = mongoClient.getDatabase("SYSDB").getCollection("ETLProcessHolidayConfig").find(Filters.eq("configName", "春节")).first();
		assertEquals(Arrays.asList("2027-01-01"), stored.get("holidayDates"));

		// the entry read back by its id, then deleted through the base urls of the controller
		String id = stored.getObjectId("_id").toString();
		assertEquals("春节", get("/rest/etl/process/holiday/details?id=" + id, login()).getBody().getString("configName"));
		post("/rest/etl/process/holiday/delete", form("ids", id), login());
		assertEquals(0, mongoClient.getDatabase("SYSDB").getCollection("ETLProcessHolidayConfig").countDocuments(Filters.eq("_id", stored.get("_id"))));
	}
}
