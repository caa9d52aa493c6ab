/*
 * Checks how the SN is read from and saved into the application.properties file of the config
 * folder, and that a save naming a file outside that folder is refused. The finally block saves an
 * empty SN again, so the file ends with the same empty entry it started with. A second test checks
 * that the calls that reach out to a remote server each report state false here.
 */
package cn.dornetec.coreservice.setting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.dornetec.springboot.BootTestBase;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

class AppSNConfigRestTest extends BootTestBase {

	@Test
	void snIsReadFromAndSavedIntoApplicationPropertiesOfTheConfigFolder() throws Exception {
		JSONObject sn = get("/rest/core/sn", login()).getBody();
		// No SN is configured at the start, and filePath names the file that a later save writes
		// to.
		assertEquals("", sn.getString("sn"));
		File file = new File(sn.getString("filePath"));
		try {
			// The value goes in with spaces around it, and the next check finds the line without
			// them, so the save trims it.
			assertEquals("SN更新成功,刷新浏览器后即可生效!", post("/rest/core/sn/save", form("sn", " NEW-SN "), login()).getBody().getString("msg"));
			assertTrue(FileUtils.readLines(file, StandardCharsets.UTF_8).contains("dornetec.sn=NEW-SN"));

			// The grandparent of the file is the folder that holds the config folder, so this path
			// sits one level above it.
			String outside = new File(file.getParentFile().getParentFile(), "application.properties").getPath();
			JSONObject refused = post("/rest/core/sn/save", form("sn", "X", "filePath", outside), login()).getBody();
			assertEquals("要修改的配置文件(" + outside + ")不在配置目录中,请手动更新配置文件!", refused.getString("msg"));
		} finally {
			post("/rest/core/sn/save", form("sn", ""), login());
		}
		// After the reset the key line stays in the file with an empty value; it is not removed.
		assertTrue(FileUtils.readLines(file, StandardCharsets.UTF_8).contains("dornetec.sn="));
	}

	@Test
	void urlsThatAskTheVendorsServerFail() {
		assertFalse(get("/rest/core/scancode/sn?scene=1", login()).getBody().getBooleanValue("state"));
		assertFalse(post("/rest/core/sendVerificationNew", form("tel", "1", "scene", "1"), login()).getBody().getBooleanValue("state"));
		// This call is the only one sent without a login token.
		assertFalse(post("/rest/core/mob/security/verifyCode", form("userName", "a", "tel", "1", "verifyCode", "1", "scene", "1"), null).getBody().getBooleanValue("state"));
		assertFalse(post("/rest/core/apply/info", form("userName", "a", "mail", "m", "tel", "1", "enterpriseName", "e", "verifyCode", "1"), login()).getBody().getBooleanValue("state"));
		assertEquals("", get("/rest/base/platformConfig/versionInfo", login()).getBody().getString("newVersion"));
	}
}
