/*
 * Points the ding and weixin nodes at LocalHttpService and the mail node at a GreenMail SMTP
 * server on a free local port, then checks what each one sent. Every route is set through the
 * node's webhook setting or through JVM system properties, which stay set for the rest of the JVM.
 */
package cn.dornetec.etl.process.drive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.Test;

/**
 * DingTalk and WeChat nodes post to the local HTTP service (the DingTalk webhook setting; WeChat's
 * weixin.api.url), the mail node sends through an SMTP server on this machine (mail.smtp.host/port).
 */
class ETLMessageNodesTest extends ETLDriveTestBase {

	@Test
	void dingTalkAndWeChatMessagesArePosted() {
		String url = LocalHttpService.url();
		// A JVM-wide property, so every later weixin node in this JVM also calls the local
		// service.
		System.setProperty("weixin.api.url", url);
		LocalHttpService.answers.put("/ding", "{errcode:0}");
		// The token answer gives tok1, which the send request must carry as its access_token.
		LocalHttpService.answers.put("/cgi-bin/gettoken", "{errcode:0,access_token:'tok1'}");
		LocalHttpService.answers.put("/cgi-bin/message/send", "{errcode:0}");
		// ${processName} becomes flow, the name that flow() gives each process.
		String processId = flow(step("dingNode", "webhook", url + "/ding?access_token=d1", "msgType", "text", "body", "rows of ${processName}"),
				step("weixinNode", "corpId", "c1", "secrect", "s1", "sendTo", "u1,u2", "agentId", "7", "body", "done"));
		assertEquals("结束", runRows(processId, "{id:1}").getString("msg"));
		JSONObject ding = JSON.parseObject(LocalHttpService.received.get("POST /ding?access_token=d1"));
		assertEquals("rows of flow", ding.getJSONObject("text").getString("content"));
		assertTrue(LocalHttpService.received.containsKey("GET /cgi-bin/gettoken?corpid=c1&corpsecret=s1"), LocalHttpService.received.toString());
		JSONObject weixin = JSON.parseObject(LocalHttpService.received.get("POST /cgi-bin/message/send?access_token=tok1"));
		// The comma-separated sendTo u1,u2 goes out as u1|u2.
		assertEquals("u1|u2", weixin.getString("touser"));
		assertEquals("done", weixin.getJSONObject("text").getString("content"));
	}

	@Test
	void mailIsSentThroughTheSmtpServer() throws Exception {
		// Port 0 lets the OS pick the SMTP port; getSmtp().getPort() reads it back.
		GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
		smtp.start();
		try {
			System.setProperty("mail.smtp.host", "127.0.0.1");
			System.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
			System.setProperty("mail.from", "etl@localhost");
			// The title and body use process variables, filled in before the mail is sent.
			String processId = flow(step("msgNode", "sendTo", "ops@localhost", "title", "flow ${processName}", "body", "read ${totalReadCount}", "bodyType", "text"));
			assertEquals("结束", runRows(processId, "{id:1}").getString("msg"));
			// The first received mail is the one this flow sent.
			MimeMessage mail = smtp.getReceivedMessages()[0];
			assertEquals("flow flow", mail.getSubject());
			// The message is multipart; its first part holds the text body, where totalReadCount
			// is 0 even though one row was posted.
			assertEquals("read 0", ((MimeMultipart) mail.getContent()).getBodyPart(0).getContent());
		} finally {
			smtp.stop();
		}
	}
}
