/*
 * Builds one-line flows whose API, upload, download and Web Service nodes call LocalHttpService,
 * then checks both sides of each call. LocalHttpService.answers maps a request path to the body
 * the service returns. LocalHttpService.received maps "METHOD path?query" to the body that
 * arrived. Rows that a node gets back are written to Mongo by a following mongoWrite step and
 * compared with mongoRows.
 */
package cn.dornetec.etl.process.drive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * API, API write, upload, download and Web Service nodes calling a local HTTP service, the url in
 * each node's apiUrl.
 */
class ETLApiNodesTest extends ETLDriveTestBase {

	/**
	 * Base URL of the local service; each node's apiUrl is this plus a path.
	 */
	private final String url = LocalHttpService.url();

	@Test
	void apiGetAndPostAnswersBecomeRows() {
		LocalHttpService.answers.put("/api/get", "{total:1,data:[{id:1,name:'got'}]}");
		LocalHttpService.answers.put("/api/post", "{rows:[{id:2,name:'posted'}]}");
		// inParams maps query parameter q to $.query, so the run's form value query=abc becomes
		// GET /api/get?q=abc. The POST body's ${query} becomes {"who":"abc"}.
		String processId = flow(
				step("apiNode", "apiUrl", url + "/api/get", "methodType", "GET", "dataFormat", "JSON", "inParams", "[{paramsId:'q',paramsValue:'$.query'}]"),
				mongoWrite("apiget", "id*", "name"),
				step("apiNode", "apiUrl", url + "/api/post", "methodType", "POST", "dataFormat", "JSON", "jsonDataKey", "rows", "requestBodyFlag", "true",
						"requestBody", "{\"who\":\"${query}\"}"),
				mongoWrite("apipost", "id*", "name"));
		// The run is posted as a form without rows, so the nodes' only input is the query
		// parameter.
		post("/rest/etl/process/run", form("processId", processId, "query", "abc"), login());
		// Only the items of the answer's data array become rows; total:1 does not.
		assertEquals(JSON.parseArray("[{id:1,name:'got'}]"), mongoRows("apiget"));
		assertEquals(JSON.parseArray("[{id:2,name:'posted'}]"), mongoRows("apipost"));
		assertTrue(LocalHttpService.received.containsKey("GET /api/get?q=abc"), LocalHttpService.received.toString());
		assertEquals("{\"who\":\"abc\"}", LocalHttpService.received.get("POST /api/post"));
	}

	@Test
	void apiWritePostsTheRows() {
		LocalHttpService.answers.put("/api/write", "{state:true}");
		String processId = flow(step("apiWriteNode", "apiUrl", url + "/api/write", "methodType", "POST", "requestBodyAuto", "4"));
		runRows(processId, "{id:1,name:'a'}", "{id:2,name:'b'}");
		// Both sides are parsed before comparing, so the body's spacing and key order do not
		// matter.
		assertEquals(JSON.parseArray("[{id:1,name:'a'},{id:2,name:'b'}]"), JSON.parseArray(LocalHttpService.received.get("POST /api/write")));
	}

	@Test
	void fileIsUploadedAndDownloaded() throws Exception {
		// A fresh temporary folder holds both the file to upload and the download target.
		File folder = Files.createTempDirectory("etl-api").toFile();
		Files.write(new File(folder, "up.txt").toPath(), "uploaded text".getBytes(StandardCharsets.UTF_8));
		LocalHttpService.answers.put("/api/upload", "{state:true}");
		LocalHttpService.answers.put("/api/download", "{downloaded:true}");
		String processId = flow(
				step("apiUploadNode", "apiUrl", url + "/api/upload", "methodType", "POST", "fileType", "file", "fileFrom", "1", "localFolder", folder.getPath(),
						"fileName", "up.txt", "controlName", "file"),
				step("apiDownloadNode", "apiUrl", url + "/api/download", "methodType", "GET", "downloadFolder", folder.getPath() + "/down", "downloadFileName",
						"down.json"));
		// The msg 结束 here shows that neither node stopped the flow with its error result.
		assertEquals("结束", runRows(processId).getString("msg"));
		String multipart = LocalHttpService.received.get("POST /api/upload");
		// The multipart body carries the file name and the file's text.
		assertTrue(multipart.contains("filename=\"up.txt\"") && multipart.contains("uploaded text"), multipart);
		// The download node wrote the answer body to down/down.json, creating down/ inside the
		// folder.
		assertEquals("{downloaded:true}", Files.readString(new File(folder, "down/down.json").toPath()));
	}

	@Test
	void webServiceSoapAnswerBecomesRows() {
		// Two data elements inside GetRowsResponse, each expected to become one row.
		LocalHttpService.answers.put("/ws", "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><m:GetRowsResponse xmlns:m=\"urn:t\">"
				+ "<data><id>1</id><name>x</name></data><data><id>2</id><name>y</name></data></m:GetRowsResponse></soap:Body></soap:Envelope>");
		// xmltojson 1 with webServiceXmlSubNode GetRowsResponse turns each data child into a row.
		// $who in the request body takes the form value who.
		String processId = flow(step("webServiceNode", "apiUrl", url + "/ws", "xmltojson", "1", "webServiceXmlSubNode", "GetRowsResponse",
				"requestBody", "<soap:Envelope><soap:Body><GetRows><who>$who</who></GetRows></soap:Body></soap:Envelope>"), mongoWrite("ws", "id*", "name"));
		post("/rest/etl/process/run", form("processId", processId, "who", "me"), login());
		assertEquals(JSON.parseArray("[{id:1,name:'x'},{id:2,name:'y'}]"), mongoRows("ws"));
		// The request body shows that $who was replaced by me.
		assertTrue(LocalHttpService.received.get("POST /ws").contains("<who>me</who>"));
	}
}
