package cn.dornetec.springboot;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.InetSocketAddress;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * The program started as its main class starts it, on a random port, over an in-process Mongo
 * stand-in; one program for all tests that extend this class. It starts on a thread of its own,
 * as outside a test, so that it finds its home folder (Spring's ApplicationHome finds none under
 * a test runner's stack).
 */
public abstract class BootTestBase {

	protected static final MongoServer mongoServer = new MongoServer(new MemoryBackend());
	protected static final MongoClient mongoClient;
	protected static final TestRestTemplate rest;

	static {
		mongoServer.bind("127.0.0.1", 0);
		InetSocketAddress address = mongoServer.getLocalAddress();
		System.setProperty("spring.data.mongodb.host", "127.0.0.1:" + address.getPort());
		mongoClient = new MongoClient(new ServerAddress(address));
		Starter starter = new Starter();
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		int port = ((ServletWebServerApplicationContext) starter.context).getWebServer().getPort();
		rest = new TestRestTemplate(new RestTemplateBuilder().rootUri("http://127.0.0.1:" + port));
	}

	/** a class of its own: a lambda would wait for this class's initialisation, which waits for it */
	private static class Starter extends Thread {
		ConfigurableApplicationContext context;

		@Override
		public void run() {
			context = SpringApplication.run(SpringbootApplication.class, "--server.port=0");
		}
	}

	protected static String token;

	/** identitytoken of the administrator from the install data */
	protected String login() {
		if (token == null) {
			token = post("/rest/core/auth/login", form("userName", "admin", "password", "admin123"), null).getBody().getString("identitytoken");
		}
		return token;
	}

	protected static MultiValueMap<String, String> form(String... keyValues) {
		MultiValueMap<String, String> form = new LinkedMultiValueMap<String, String>();
		for (int i = 0; i < keyValues.length; i += 2) {
			form.add(keyValues[i], keyValues[i + 1]);
		}
		return form;
	}

	/** POST of a form (MultiValueMap) or a JSON body (any other object) */
	protected ResponseEntity<JSONObject> post(String url, Object body, String identitytoken) {
		HttpHeaders headers = headers(identitytoken);
		if (!(body instanceof MultiValueMap)) {
			headers.setContentType(MediaType.APPLICATION_JSON);
			body = JSON.toJSONString(body);
		}
		return exchange(url, HttpMethod.POST, new HttpEntity<Object>(body, headers));
	}

	/** GET of the url, whose {variables} take the values given (encoded) */
	protected ResponseEntity<JSONObject> get(String url, String identitytoken, Object... uriVariables) {
		return exchange(url, HttpMethod.GET, new HttpEntity<Object>(headers(identitytoken)), uriVariables);
	}

	protected ResponseEntity<String> getText(String url, String identitytoken) {
		return rest.exchange(url, HttpMethod.GET, new HttpEntity<Object>(headers(identitytoken)), String.class);
	}

	private ResponseEntity<JSONObject> exchange(String url, HttpMethod method, HttpEntity<Object> entity, Object... uriVariables) {
		ResponseEntity<String> response = rest.exchange(url, method, entity, String.class, uriVariables);
		return ResponseEntity.status(response.getStatusCode()).headers(response.getHeaders()).body(JSON.parseObject(response.getBody()));
	}

	private static HttpHeaders headers(String identitytoken) {
		HttpHeaders headers = new HttpHeaders();
		if (identitytoken != null) {
			headers.set("identitytoken", identitytoken);
		}
		return headers;
	}
}
