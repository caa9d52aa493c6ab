/*
 * Exercises APIs inserted straight into P_ActionUrlConfig whose bean is a gateway forward service,
 * and checks what reaches the stub backend and what the caller gets back. registerApi completes
 * and stores each config, and call then sends a request through the gateway. The assertions read
 * the backend's JSON echo of path, query, method, body and instance. The tests cover three things:
 * plain redirection with renamed parameters and a backend found by service name, the SOAP entry
 * point at /webservices, and the REST-to-XML and XML forwarding beans with their templates.
 */
package cn.dornetec.gateway;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.StringReader;
import java.util.List;

import org.bson.Document;
import org.dom4j.io.SAXReader;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

/**
 * Registered APIs (as saved in P_ActionUrlConfig) whose bean is one of the gateway's forward services.
 */
class GatewayForwardTest extends GatewayTestBase {

	/**
	 * Appends the routing fields to the document the caller passed, so that document is changed
	 * and then inserted. The configId comes from the url, so /api/reg/hello gives
	 * API/api/reg/hello. methodType * serves every HTTP method used here. The calls below carry no
	 * token, so they rely on authType 0.
	 */
	private static void registerApi(String mapUrl, String beanId, String beanMethodName, Document config) {
		insert("P_ActionUrlConfig", config.append("configId", "API" + mapUrl).append("mapUrl", mapUrl).append("methodType", "*")
				.append("beanId", beanId).append("beanMethodName", beanMethodName).append("authType", 0).append("appId", "gateway"));
	}

	@Test
	void serviceRegisterForwardsToTheBackendWithMappedParameters() {
		// paramsDocs maps the incoming field name to userName, so ?name=abc must reach the backend
		// as the query userName=abc.
		registerApi("/api/reg/hello", "ServiceRegisterRest", "redirectUrl", new Document("backendUrl", backendA.url() + "/hello")
				.append("paramsDocs", List.of(new Document("fieldId", "name").append("mapFieldId", "userName"))));
		ResponseEntity<String> answer = call(HttpMethod.GET, "/api/reg/hello?name=abc", null);
		JSONObject got = JSON.parseObject(answer.getBody());
		assertEquals("/hello", got.getString("path"));
		assertEquals("userName=abc", got.getString("query"));
		// X-Backend is set by the backend, so finding it here shows that backend response headers
		// pass back through the gateway.
		assertEquals("A", answer.getHeaders().getFirst("X-Backend"));
		// the parameters of a PUT form go on to the backend
		got = JSON.parseObject(call(HttpMethod.PUT, "/api/reg/hello", "name=abc", "Content-Type", "application/x-www-form-urlencoded").getBody());
		// The renaming also applies to a form body: the backend must see userName=abc as its PUT
		// body.
		assertEquals("PUT userName=abc", got.getString("method") + " " + got.getString("body"));

		// a service-name host with a port: the instance's base url takes the place of host and port
		String serverId = insert("P_ClusterServerStatus", new Document("currentServiceName", "orders").append("serviceBaseUrl", backendA.url()));
		registerApi("/api/reg/named", "ServiceRegisterRest", "redirectUrl", new Document("backendUrl", "http://orders:8080/hello"));
		String named = call(HttpMethod.GET, "/api/reg/named", null).getBody();
		// The status row is deleted before the assertion, so a failing check cannot leave the
		// service name orders pointing at backend A for later tests.
		mongoClient.getDatabase("SYSDB").getCollection("P_ClusterServerStatus").deleteOne(new Document("id", serverId));
		assertEquals("/hello", JSON.parseObject(named).getString("path"), named);

		// The SOAP entry takes the target API from actionUrl and its parameters from the JSON in
		// jsonBody, so this goes through the same /api/reg/hello mapping. The answer must start
		// with a soap:Envelope, parse as XML and carry backend A's JSON.
		String soap = call(HttpMethod.POST, "/webservices", "<x><actionUrl>/api/reg/hello</actionUrl><jsonBody>{\"name\":\"abc\"}</jsonBody></x>",
				"Content-Type", "text/xml").getBody();
		assertTrue(soap.startsWith("<soap:Envelope"), soap);
		assertDoesNotThrow(() -> new SAXReader().read(new StringReader(soap)), soap);
		assertTrue(soap.contains("\"instance\":\"A\""), soap);
		// An unknown actionUrl is still answered with a body, and that body holds the gateway's
		// not-found message.
		assertTrue(call(HttpMethod.POST, "/webservices", "<x><actionUrl>/api/none</actionUrl><jsonBody>{}</jsonBody></x>", "Content-Type", "text/xml").getBody()
				.contains("404 actionUrl不存在"));
		// A GET without a body returns the WSDL text, which is checked only by the template key it
		// contains.
		assertTrue(call(HttpMethod.GET, "/webservices", null).getBody().contains("webservice.wsdl.default.template"));
	}

	@Test
	void restToWebServiceFillsTheXmlTemplateAndRendersTheAnswer() {
		// requestBodyFlag makes the XML body the data source, and ${/req/name} reads it by element
		// path. In the response template, ${instance} comes from the backend's JSON and ${body} is
		// the XML the backend received. The expected a&amp;b shows the value is read as text and
		// escaped again when it is filled in.
		registerApi("/api/r2ws", "RestToWebServiceRest", "callWebService", new Document("requestBodyFlag", true)
				.append("backendUrl", backendA.url() + "/r2ws").append("backendMethod", "POST").append("webServiceRequestBodyFlag", true)
				.append("webServiceRequestBody", "<hello><n>${/req/name}</n></hello>").append("webServiceResponseBody", "<r><i>${instance}</i><b>${body}</b></r>")
				.append("consumes", "text/xml;charset=utf-8"));
		ResponseEntity<String> answer = call(HttpMethod.POST, "/api/r2ws", "<req><name>a&amp;b</name></req>", "Content-Type", "text/xml");
		assertEquals("<r><i>A</i><b><hello><n>a&amp;b</n></hello></b></r>", answer.getBody());
		// The consumes value becomes the Content-Type of the answer.
		assertEquals("text/xml;charset=utf-8", answer.getHeaders().getFirst("Content-Type"));
	}

	@Test
	void webServiceForwardSendsTheFilledXmlAndAnswersWsdlQueries() {
		// ${name} is filled from the JSON body. Because webServiceResponseXmlFlag is set, the
		// answer is the XML that backend A's /soap path returns, with the filled request inside
		// got.
		registerApi("/api/wsf", "WebServiceForwardRest", "callWebService", new Document("requestBodyFlag", true)
				.append("backendUrl", backendA.url() + "/soap").append("webServiceRequestBody", "<req><name>${name}</name></req>")
				.append("webServiceResponseXmlFlag", true).append("webServiceWsdlDocument", "<definitions name=\"wsf\"/>"));
		ResponseEntity<String> answer = call(HttpMethod.POST, "/api/wsf", "{\"name\":\"abc\"}", "Content-Type", "application/json");
		assertEquals("<result><instance>A</instance><got><req><name>abc</name></req></got></result>", answer.getBody());
		// A url ending in ?wsdl is answered with webServiceWsdlDocument exactly as it was stored.
		assertEquals("<definitions name=\"wsf\"/>", call(HttpMethod.GET, "/api/wsf?wsdl", null).getBody());

		// fill type 2: a "?" in a nested element takes the value at the element's full path
		registerApi("/api/wsf2", "WebServiceForwardRest", "callWebService", new Document("requestBodyFlag", true).append("webServiceRequestXmlFillType", 2)
				.append("backendUrl", backendA.url() + "/soap").append("webServiceRequestBody", "<req><user><name>?</name></user></req>").append("webServiceResponseXmlFlag", true));
		// The JSON nests req.user.name to mirror the template's element path, which is how the ?
		// in name becomes abc.
		answer = call(HttpMethod.POST, "/api/wsf2", "{\"req\":{\"user\":{\"name\":\"abc\"}}}", "Content-Type", "application/json");
		assertTrue(answer.getBody().contains("<user><name>abc</name></user>"), answer.getBody());
	}
}
