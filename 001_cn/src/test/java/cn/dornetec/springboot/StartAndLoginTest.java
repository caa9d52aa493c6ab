/*
 * Checks start-up and the login urls against the one program that BootTestBase starts: the init
 * flag, issuing and validating a token, login failures, and the 401 and 404 answers.
 */
package cn.dornetec.springboot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.dornetec.framework.core.context.ServletInitApplication;
import cn.dornetec.framework.core.util.CommonUtil;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;
import org.springframework.http.ResponseEntity;

class StartAndLoginTest extends BootTestBase {

	@Test
	void startRunsInitToItsEnd() {
		assertTrue(ServletInitApplication.getInitSuccessFlag());
	}

	@Test
	void loginGivesTokenThatValidates() {
		ResponseEntity<JSONObject> response = post("/rest/core/auth/login", form("userName", "admin", "password", "admin123"), null);
		assertEquals(200, response.getStatusCodeValue());
		String token = response.getBody().getString("identitytoken");
		assertNotNull(token);
		// The token is also set as a cookie, so the Set-Cookie header begins with identitytoken=
		// followed by the token.
		assertTrue(response.getHeaders().getFirst("Set-Cookie").startsWith("identitytoken=" + token));

		JSONObject validated = post("/rest/core/auth/validate", form("identitytoken", token), null).getBody();
		assertEquals("admin", validated.getString("userId"));
	}

	@Test
	void loginTakesTheMd5OfThePasswordToo() {
		// Login accepts the password's md5 as well as the plain password; both give a token.
		ResponseEntity<JSONObject> response = post("/rest/core/auth/login", form("userName", "admin", "password", CommonUtil.md5("admin123")), null);
		assertNotNull(response.getBody().getString("identitytoken"));
	}

	@Test
	void loginErrors() {
		ResponseEntity<JSONObject> wrongPassword = post("/rest/core/auth/login", form("userName", "admin", "password", "wrong"), null);
		// A wrong password and an unknown user both answer 400, and the body's state is false.
		assertEquals(400, wrongPassword.getStatusCodeValue());
		assertFalse(wrongPassword.getBody().getBooleanValue("state"));

		ResponseEntity<JSONObject> unknownUser = post("/rest/core/auth/login", form("userName", "nobody", "password", "admin123"), null);
		assertEquals(400, unknownUser.getStatusCodeValue());

		JSONObject noUserName = post("/rest/core/auth/login", form("password", "admin123"), null).getBody();
		// A missing userName gets a message that names the missing field.
		assertEquals("用户名userName不能为空!", noUserName.getString("msg"));

		ResponseEntity<JSONObject> badToken = post("/rest/core/auth/validate", form("identitytoken", "not.a.token"), null);
		assertEquals(400, badToken.getStatusCodeValue());
	}

	@Test
	void urlThatNeedsLoginRefusesWithoutValidToken() {
		// No token and a malformed token both give 401; only a valid token passes.
		assertEquals(401, get("/rest/etl/process/holiday/list/all", null).getStatusCodeValue());
		assertEquals(401, get("/rest/etl/process/holiday/list/all", "not.a.token").getStatusCodeValue());
		// getText reads the successful answer without parsing it as a JSON object.
		assertEquals(200, getText("/rest/etl/process/holiday/list/all", login()).getStatusCodeValue());
	}

	@Test
	void unknownUrlIs404() {
		// Even with a valid token, an unmapped url answers 404, not 401.
		assertEquals(404, get("/rest/no/such/url", login()).getStatusCodeValue());
	}
}
