/*
 * Sends an HTML email with optional CC recipients and file attachments through the SMTP server
 * named in configuration. The settings are read on each call. The message is one multipart: the
 * HTML body part first, then one part per attachment.
 */
package cn.dornetec.framework.message.service;

import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.DesUtil;

import java.io.File;
import java.util.Map;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.lang3.StringUtils;

/**
 * 发送消息: 邮件经设置mail.smtp.host、mail.smtp.port(缺省25)的SMTP服务器发送,设置了mail.smtp.user时以其和mail.smtp.password登录,
 * 发件人为mail.from(缺省mail.smtp.user)
 */
public class MessageUtil {

	/**
	 * @param sendTo 收件人,多个用逗号分隔
	 * @param copyTo 抄送人,多个用逗号分隔
	 * @param fileListMap 附件:文件名到文件路径
	 */
	public static void sendMail(String sendTo, String copyTo, String title, String body, Map<String, String> fileListMap) throws Exception {
		String host = ConfigUtil.getConfig("mail.smtp.host");
		if (StringUtils.isBlank(host)) {
			// Fails before building anything when no host is configured.
			throw new Exception("没有配置邮件服务器(mail.smtp.host)!");
		}
		String user = ConfigUtil.getConfig("mail.smtp.user", "");
		Properties props = new Properties();
		props.put("mail.smtp.host", host.trim());
		props.put("mail.smtp.port", ConfigUtil.getConfig("mail.smtp.port", "25"));
		// SMTP auth is switched on exactly when a user is configured, matching the choice of
		// Transport.send below.
		props.put("mail.smtp.auth", String.valueOf(StringUtils.isNotBlank(user)));
		Session session = Session.getInstance(props);
		MimeMessage message = new MimeMessage(session);
		// The sender falls back to the login user.
		message.setFrom(new InternetAddress(ConfigUtil.getConfig("mail.from", user)));
		// InternetAddress.parse accepts a comma-separated list, so several recipients fit in one
		// string.
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(sendTo));
		if (StringUtils.isNotBlank(copyTo)) {
			message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(copyTo));
		}
		message.setSubject(title, "UTF-8");
		MimeMultipart multipart = new MimeMultipart();
		MimeBodyPart html = new MimeBodyPart();
		html.setContent(body, "text/html;charset=UTF-8");
		multipart.addBodyPart(html);
		if (fileListMap != null) {
			for (Map.Entry<String, String> file : fileListMap.entrySet()) {
				MimeBodyPart attachment = new MimeBodyPart();
				attachment.attachFile(new File(file.getValue()));
				// The display name comes from the map key, Base64-encoded as UTF-8 so non-ASCII
				// file names survive; the content is read from the path in the value.
				attachment.setFileName(javax.mail.internet.MimeUtility.encodeText(file.getKey(), "UTF-8", "B"));
				multipart.addBodyPart(attachment);
			}
		}
		message.setContent(multipart);
		if (StringUtils.isNotBlank(user)) {
			// The configured password is passed through DesUtil.decrypt before login.
			Transport.send(message, user, DesUtil.decrypt(ConfigUtil.getConfig("mail.smtp.password", "")));
		} else {
			Transport.send(message);
		}
	}
}
