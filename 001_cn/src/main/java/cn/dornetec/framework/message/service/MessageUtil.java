package cn.dornetec.framework.message.service;

import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.DesUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * 发送消息: 邮件经设置mail.smtp.host、mail.smtp.port(缺省25)的SMTP服务器发送,设置了mail.smtp.user时以其和mail.smtp.password登录,
 * 发件人为mail.from(缺省mail.smtp.user)
 */
public class MessageUtil {

	private static final String BOUNDARY = "----=_DorneTecMailPart";

	/**
	 * @param sendTo 收件人,多个用逗号分隔
	 * @param copyTo 抄送人,多个用逗号分隔
	 * @param fileListMap 附件:文件名到文件路径
	 */
	public static void sendMail(String sendTo, String copyTo, String title, String body, Map<String, String> fileListMap) throws Exception {
		String host = ConfigUtil.getConfig("mail.smtp.host");
		if (StringUtils.isBlank(host)) {
			throw new Exception("没有配置邮件服务器(mail.smtp.host)!");
		}
		String user = ConfigUtil.getConfig("mail.smtp.user", "");
		String from = ConfigUtil.getConfig("mail.from", user);
		List<String> recipients = new ArrayList<String>(CommonUtil.splitAsList(sendTo, ","));
		recipients.addAll(CommonUtil.splitAsList(StringUtils.defaultString(copyTo), ","));
		try (Socket socket = new Socket(host.trim(), NumberUtils.toInt(ConfigUtil.getConfig("mail.smtp.port"), 25))) {
			socket.setSoTimeout(30000);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			command(in, out, null, 220);
			command(in, out, "EHLO dornetec", 250);
			if (StringUtils.isNotBlank(user)) {
				command(in, out, "AUTH LOGIN", 334);
				command(in, out, base64(user), 334);
				command(in, out, base64(DesUtil.decrypt(ConfigUtil.getConfig("mail.smtp.password", ""))), 235);
			}
			command(in, out, "MAIL FROM:<" + from + ">", 250);
			for (String recipient : recipients) {
				command(in, out, "RCPT TO:<" + recipient.trim() + ">", 250);
			}
			command(in, out, "DATA", 354);
			command(in, out, message(from, sendTo, copyTo, title, body, fileListMap) + "\r\n.", 250);
			command(in, out, "QUIT", 221);
		}
	}

	/** MIME邮件:正文为html,附件为base64 */
	private static String message(String from, String sendTo, String copyTo, String title, String body, Map<String, String> fileListMap) throws Exception {
		StringBuilder mail = new StringBuilder();
		mail.append("From: <").append(from).append(">\r\nTo: ").append(sendTo).append("\r\n");
		if (StringUtils.isNotBlank(copyTo)) {
			mail.append("Cc: ").append(copyTo).append("\r\n");
		}
		mail.append("Subject: =?UTF-8?B?").append(base64(StringUtils.defaultString(title))).append("?=\r\nMIME-Version: 1.0\r\n");
		mail.append("Content-Type: multipart/mixed; boundary=\"").append(BOUNDARY).append("\"\r\n\r\n");
		mail.append("--").append(BOUNDARY).append("\r\nContent-Type: text/html; charset=UTF-8\r\nContent-Transfer-Encoding: base64\r\n\r\n");
		mail.append(Base64.getMimeEncoder().encodeToString(StringUtils.defaultString(body).getBytes(StandardCharsets.UTF_8))).append("\r\n");
		if (fileListMap != null) {
			for (Map.Entry<String, String> file : fileListMap.entrySet()) {
				String fileName = "=?UTF-8?B?" + base64(file.getKey()) + "?=";
				mail.append("--").append(BOUNDARY).append("\r\nContent-Type: application/octet-stream; name=\"").append(fileName).append("\"\r\n");
				mail.append("Content-Transfer-Encoding: base64\r\nContent-Disposition: attachment; filename=\"").append(fileName).append("\"\r\n\r\n");
				mail.append(Base64.getMimeEncoder().encodeToString(Files.readAllBytes(Paths.get(file.getValue())))).append("\r\n");
			}
		}
		return mail.append("--").append(BOUNDARY).append("--").toString();
	}

	/** 发送一行命令(为null时只读应答),应答码不是expectCode时抛出应答 */
	private static void command(BufferedReader in, Writer out, String line, int expectCode) throws Exception {
		if (line != null) {
			out.write(line + "\r\n");
			out.flush();
		}
		String reply = in.readLine();
		while (reply != null && reply.length() > 3 && reply.charAt(3) == '-') {
			reply = in.readLine();
		}
		if (reply == null || !reply.startsWith(String.valueOf(expectCode))) {
			throw new Exception("邮件发送失败:" + reply);
		}
	}

	private static String base64(String str) {
		return Base64.getEncoder().encodeToString(str.getBytes(StandardCharsets.UTF_8));
	}
}
