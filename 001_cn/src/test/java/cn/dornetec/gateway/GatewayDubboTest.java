/*
 * Exports a small Dubbo service to an in-process ZooKeeper started with Curator's TestingServer.
 * The test then stores two gateway url configs in P_ActionUrlConfig that forward requests to that
 * service through the DubboForwardRest bean. The JSON request body becomes the Map argument of the
 * called method. The Map returned by greet comes back as the JSON answer, and a call to the void
 * method still answers with status 200.
 */
package cn.dornetec.gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.ServiceConfig;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.apache.curator.test.TestingServer;
import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/**
 * Dubbo forward to a provider that the test exports, registered on an in-process ZooKeeper.
 */
class GatewayDubboTest extends GatewayTestBase {

	public interface GreetingService {
		Map<String, Object> greet(Map<String, Object> request);

		void forget(Map<String, Object> request);
	}

	/**
	 * greet builds a new map from the name field of the request; forget does nothing.
	 */
	public static class GreetingServiceImpl implements GreetingService {
		@Override
		public Map<String, Object> greet(Map<String, Object> request) {
			Map<String, Object> answer = new HashMap<String, Object>();
			answer.put("greeting", "hello " + request.get("name"));
			return answer;
		}

		@Override
		public void forget(Map<String, Object> request) {
		}
	}

	@Test
	void dubboForwardCallsTheProviderFoundInZooKeeper() throws Exception {
		try (TestingServer zookeeper = new TestingServer()) {
			ServiceConfig<GreetingService> service = new ServiceConfig<GreetingService>();
			service.setApplication(new ApplicationConfig("greeting-provider"));
			service.setRegistry(new RegistryConfig("zookeeper://" + zookeeper.getConnectString()));
			ProtocolConfig protocol = new ProtocolConfig("dubbo", -1);
			// The host is set to the loopback address, so the address registered in ZooKeeper is
			// the local one.
			protocol.setHost("127.0.0.1");
			service.setProtocol(protocol);
			service.setInterface(GreetingService.class);
			service.setRef(new GreetingServiceImpl());
			// Exporting registers the provider in ZooKeeper, where the gateway finds it by
			// interface name.
			service.export();

			// The config gives the ZooKeeper address, the interface and the method that the
			// forward bean calls, and the type that the body is converted to.
			Document api = new Document("configId", "API-DUBBO").append("mapUrl", "/api/dubbo/greet").append("methodType", "*")
					.append("beanId", "DubboForwardRest").append("beanMethodName", "callDubboService").append("authType", 0).append("requestBodyFlag", true)
					.append("dubboApplicationName", "gateway").append("dubboZookeeper", "zookeeper://" + zookeeper.getConnectString())
					.append("dubboInterface", GreetingService.class.getName()).append("dubboMethodName", "greet")
					.append("dubboParamsType", "java.util.Map").append("backendConnectTimeout", 5000);
			insert("P_ActionUrlConfig", api);
			JSONObject answer = JSON.parseObject(call(HttpMethod.POST, "/api/dubbo/greet", "{\"name\":\"abc\"}", "Content-Type", "application/json").getBody());
			assertEquals("hello abc", answer.getString("greeting"));

			// A copy of the config with its own id and url points at the void method.
			insert("P_ActionUrlConfig", new Document(api).append("configId", "API-DUBBO-VOID").append("mapUrl", "/api/dubbo/forget").append("dubboMethodName", "forget"));
			assertEquals(200, call(HttpMethod.POST, "/api/dubbo/forget", "{\"name\":\"abc\"}", "Content-Type", "application/json").getStatusCodeValue());
			// Unexported before the ZooKeeper server closes at the end of the try block.
			service.unexport();
		}
	}
}
