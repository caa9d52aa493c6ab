/*
 * Checks gray release routing and the Hystrix circuit breaker on routers. grayPair saves a gray
 * config that names a strategy bean, then two routers on the same url pattern: a normal one to
 * backend A and a gray one to backend B carrying the strategy's props. instance reads which
 * backend answered from its JSON echo. Each gray test expects B only when the request matches the
 * props and A otherwise. The Hystrix test saves a type-8 security rule with a timeout, then reads
 * the command's counters from the monitor urls.
 */
package cn.dornetec.gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.gateway.security.dao.IGatewaySecurityConfigDao;
import cn.dornetec.gateway.security.model.GatewaySecurityConfigEntry;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

class GatewayGrayAndHystrixTest extends GatewayTestBase {

	/** a normal router to A and a gray one to B on the same url, the gray one with the given strategy and its props */
	private void grayPair(String url, String strategyBeanId, String props) {
		// The id is built from the bean id alone, so both IP pairs share gray-IPGrayStrategy. That
		// works because the props live on each gray router rather than on the config.
		String configId = "gray-" + strategyBeanId;
		assertState(post("/rest/gateway/gray/save", form("configId", configId, "configName", strategyBeanId, "beanId", strategyBeanId), login()));
		saveRouter("routerName", url + "-normal", "routerUrl", url + "/**", "serviceName", backendA.url());
		saveRouter("routerName", url + "-gray", "routerUrl", url + "/**", "serviceName", backendB.url(), "grayReleaseId", configId, "grayReleaseProps", props);
	}

	/**
	 * headers are name/value pairs passed on to call. The result is A or B, taken from the
	 * instance field of the backend's echo.
	 */
	private String instance(String url, String... headers) {
		return JSON.parseObject(call(HttpMethod.GET, url, null, headers).getBody()).getString("instance");
	}

	@Test
	void ipGrayStrategySendsMatchingAddressesToTheGrayInstance() {
		// The test client calls from a local address that 127.0.*.* matches and 10.9.*.* does not,
		// so gip1 goes gray and gip2 stays normal.
		grayPair("/api/gip1", "IPGrayStrategy", "10.0.0.1,127.0.*.*");
		grayPair("/api/gip2", "IPGrayStrategy", "10.9.*.*");
		assertEquals("B", instance("/api/gip1/x"));
		assertEquals("A", instance("/api/gip2/x"));
	}

	@Test
	void versionGrayStrategySendsTheConfiguredVersionToTheGrayInstance() {
		grayPair("/api/gver", "VersionGrayStrategy", "2.0");
		// The version header is compared with the props: 2.0 goes gray and 1.0 stays on A.
		assertEquals("B", instance("/api/gver/x", "version", "2.0"));
		assertEquals("A", instance("/api/gver/x", "version", "1.0"));
	}

	@Test
	void userRoleGrayPluginSendsUsersWithTheRolesToTheGrayInstance() {
		grayPair("/api/grole", "UserRoleGrayPlugin", "core.superadmin");
		// The clerk is inserted with only an id, a name and an md5 password, so it lacks the
		// core.superadmin role that the admin token from login() is expected to have.
		insert("P_OrgPersons", new Document("userId", "clerk").append("userName", "Clerk").append("password", CommonUtil.md5("clerk123")));
		String clerkToken = post("/rest/core/auth/login", form("userName", "clerk", "password", "clerk123"), null).getBody().getString("identitytoken");
		assertEquals("B", instance("/api/grole/x", "identitytoken", login()));
		assertEquals("A", instance("/api/grole/x", "identitytoken", clerkToken));
	}

	@Test
	void hystrixAnswersATimedOutBackendWithTheFallbackAndShowsItsFigures() throws Exception {
		String routerId = saveRouter("routerName", "slow", "routerUrl", "/api/slow/**", "serviceName", backendA.url());
		GatewaySecurityConfigEntry rule = new GatewaySecurityConfigEntry();
		rule.securityType = 8;
		rule.configName = "slow backends";
		rule.scopeItems.add(new Document("action", "contain").append("url", "/api/slow"));
		// /slow is expected to run past the 300 ms limit, so it gets the breaker's fallback with
		// status 500. /fast under the same router still answers from A.
		rule.setExecutionTimeoutInMilliseconds(300);
		BeanFactory.getBean(IGatewaySecurityConfigDao.class).save(rule);

		ResponseEntity<String> answer = call(HttpMethod.GET, "/api/slow/slow", null);
		assertEquals(500, answer.getStatusCodeValue());
		JSONObject fallback = JSON.parseObject(answer.getBody());
		assertEquals(false, fallback.getBoolean("state"));
		assertEquals("服务异常或不可用,已由熔断器进行处理,可稍后再试", fallback.getString("msg"));
		assertEquals("A", instance("/api/slow/fast"));

		JSONObject command = null;
		// The monitor figures appear after a delay, so this polls every 100 ms, for about 5
		// seconds at most, until both calls are counted. If all 50 rounds run out, command keeps
		// its last value and the assertions below report the mismatch.
		for (int i = 0; i < 50 && (command == null || command.getIntValue("requestCount") < 2); i++) {
			sleep(100);
			command = JSON.parseArray(getText("/rest/gateway/hystrix/monitor/instance?id=" + routerId, login()).getBody()).getJSONObject(0);
		}
		// The command is named by the router's url pattern and grouped by its router name. Of its
		// two requests, one error is the timed-out call.
		assertEquals("/api/slow/**", command.getString("name"));
		assertEquals("slow", command.getString("group"));
		assertEquals(2, command.getIntValue("requestCount"));
		assertEquals(1, command.getIntValue("errorCount"));
		JSONArray all = JSON.parseArray(getText("/rest/gateway/hystrix/monitor", login()).getBody());
		assertTrue(all.stream().anyMatch(c -> "/api/slow/**".equals(((JSONObject) c).getString("name"))));
	}
}
