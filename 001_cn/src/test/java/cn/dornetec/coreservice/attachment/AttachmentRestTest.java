/*
 * Exercises the attachment and Mongo file endpoints through real HTTP calls: files go up as
 * multipart forms and are then looked up, listed, downloaded and deleted by the id that each
 * upload answer returns. The static upload helper builds the form, and importBson chains it with
 * the bson import endpoint so that other tests can reuse both. The static block sets
 * AttachmentsPath once, when the class is initialised, so every upload in this class works against
 * a folder under the temporary directory. Each test parses the JSON answers with fastjson, and one
 * test also reads Mongo directly to see where an import landed.
 */
package cn.dornetec.coreservice.attachment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.dornetec.springboot.BootTestBase;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class AttachmentRestTest extends BootTestBase {

	static {
		// The folder is built from java.io.tmpdir. The same property is set the same way in
		// ConfigRestTest, so both classes use one folder.
		System.setProperty("AttachmentsPath", System.getProperty("java.io.tmpdir") + "/dornetec-test-attachments");
	}

	/** uploads content as the file fileName (field "file") with the other form fields; the answer's text */
	public static String upload(String url, String fileName, byte[] content, String identitytoken, String... keyValues) {
		MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
		// getFilename is overridden because the multipart writer takes the part's file name from
		// the resource, and a plain ByteArrayResource has none. Without a file name the part would
		// go out as plain data, which is the case aResourceUploadWithoutAFileFails relies on.
		form.add("file", new ByteArrayResource(content) {
			@Override
			public String getFilename() {
				return fileName;
			}
		});
		// keyValues is read in pairs, name then value, so an odd count makes keyValues[i + 1] run
		// past the end and throw ArrayIndexOutOfBoundsException.
		for (int i = 0; i < keyValues.length; i += 2) {
			form.add(keyValues[i], keyValues[i + 1]);
		}
		HttpHeaders headers = new HttpHeaders();
		// The login token travels in the identitytoken header, not as a form field.
		headers.set("identitytoken", identitytoken);
		// The body is returned as raw text because callers parse it as an array or as an object
		// depending on the endpoint.
		return rest.exchange(url, HttpMethod.POST, new HttpEntity<Object>(form, headers), String.class).getBody();
	}

	/** a design data file (.bson) imported as the designer does: uploaded to Mongo, then imported by its record id; the answer's msg */
	public static String importBson(byte[] data, String installOption, String identitytoken) {
		// The Mongo upload answers with a JSON array of stored files, and the id of element 0 is
		// the record id the import expects in fileList.
		String fileId = JSON.parseArray(upload("/rest/base/files/mgdb/upload", "demo.bson", data, identitytoken)).getJSONObject(0).getString("id");
		HttpHeaders headers = new HttpHeaders();
		headers.set("identitytoken", identitytoken);
		// installOption is passed through unchanged, and only the msg field of the import answer
		// is returned, so callers compare messages rather than a state flag.
		return JSON.parseObject(rest.exchange("/rest/core/import/bson", HttpMethod.POST, new HttpEntity<Object>(form("fileList", fileId, "installOption", installOption),
				headers), String.class).getBody()).getString("msg");
	}

	@Test
	void uploadListAndDownloadAFile() {
		// The non-ASCII file name checks that the name survives the multipart upload unchanged;
		// appId goes along as an ordinary form field.
		JSONObject uploaded = JSON.parseArray(upload("/rest/base/files/attachment/upload", "说明.txt", "hello".getBytes(StandardCharsets.UTF_8), login(), "appId", "demo"))
				.getJSONObject(0);
		assertEquals("说明.txt", uploaded.getString("fileName"));
		String id = uploaded.getString("id");
		// getById reports baseDirId as the property name AttachmentsPath itself, not the resolved
		// folder.
		assertEquals("AttachmentsPath", post("/rest/base/files/getById", form("id", id), login()).getBody().getString("baseDirId"));
		// The check is at least one, so it holds however many files the list already contains.
		assertTrue(get("/rest/base/files/list", login()).getBody().getIntValue("total") >= 1);

		ResponseEntity<String> download = getText("/rest/base/files/download/" + id, login());
		assertEquals("hello", download.getBody());
		// The header carries the name percent-encoded, so the non-ASCII name is matched in that
		// encoded form rather than as raw characters.
		assertTrue(download.getHeaders().getFirst("Content-Disposition").contains("%E8%AF%B4%E6%98%8E.txt"));
	}

	@Test
	void filesInMongoBelongToTheirDocumentAndDownloadWithoutLogin() {
		// parentDocId ties the stored file to doc1, which list/doc1 then filters on.
		String json = upload("/rest/base/files/mgdb/upload", "a.csv", "x,y".getBytes(StandardCharsets.UTF_8), login(), "parentDocId", "doc1");
		String id = JSON.parseArray(json).getJSONObject(0).getString("id");
		assertEquals(id, JSON.parseArray(getText("/rest/base/files/list/doc1", login()).getBody()).getJSONObject(0).getString("id"));
		// A null token is passed, so this Mongo download must answer without any login.
		assertEquals("x,y", getText("/rest/base/files/mgdb/download/" + id, null).getBody());

		// delete reports how many records it removed in number, which is 1 for the single id
		// given.
		assertEquals(1, post("/rest/base/files/delete", form("ids", id), login()).getBody().getIntValue("number"));
		// After the delete, the attachment download for that id answers with a JSON msg saying the
		// file does not exist, instead of a file body.
		assertEquals("文件不存在!", get("/rest/base/files/download/" + id, login()).getBody().getString("msg"));
		// An empty list comes back as the literal text [], not as an error.
		assertEquals("[]", getText("/rest/base/files/list/doc1", login()).getBody());
	}

	@Test
	void aResourceUploadWithoutAFileFails() {
		MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
		form.add("appId", "demo");
		// The only binary part is named note and has no file name, so the request carries no file
		// part at all.
		form.add("note", new ByteArrayResource(new byte[0]));
		HttpHeaders headers = new HttpHeaders();
		headers.set("identitytoken", login());
		ResponseEntity<String> response = rest.exchange("/rest/base/files/resource/upload", HttpMethod.POST, new HttpEntity<Object>(form, headers), String.class);
		// The failure shows up both as HTTP 500 and as state false in the JSON body.
		assertEquals(500, response.getStatusCodeValue());
		assertFalse(JSON.parseObject(response.getBody()).getBooleanValue("state"));
	}

	/** a method argument List<File> gets the uploaded files, written to disk under their own names */
	@Test
	void uploadedZipReachesAListOfFiles() throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		// Closing the ZipOutputStream through try-with-resources writes the archive's central
		// directory, so zip.toByteArray is a complete archive only after this block.
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			// The entry name without .json, P_UploadDemo, is the collection whose first document
			// the last assertion reads.
			out.putNextEntry(new ZipEntry("P_UploadDemo.json"));
			out.write("[{\"name\":\"a\"}]".getBytes(StandardCharsets.UTF_8));
		}
		// the upload's check lets only a .zip file through
		assertEquals("只能上传.zip格式的文件!", JSON.parseObject(upload("/rest/core/datamaintenance/all/imports", "data.txt", zip.toByteArray(), login())).getString("msg"));
		// These are the same bytes as above, now named data.zip, so they pass the extension check
		// and are imported.
		String answer = upload("/rest/core/datamaintenance/all/imports", "data.zip", zip.toByteArray(), login());
		// The whole answer is the assertion message, so a failure prints the server's text.
		assertTrue(answer.contains("共导入(1)个数据包文件"), answer);
		assertEquals("a", mongoClient.getDatabase("SYSDB").getCollection("P_UploadDemo").find().first().getString("name"));
	}
}
