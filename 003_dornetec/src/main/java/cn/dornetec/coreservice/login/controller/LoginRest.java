/*
 * Exposes three login endpoints built on the framework's login and JWT services. The POST login
 * checks a user name and password, issues a token through JwtTokenService, and returns it both in
 * the JSON body and in an "identitytoken" cookie. The POST validate endpoint and the GET login
 * both check a token against the caller's remote address, and a null map means the token is
 * invalid. The GET login turns a valid token into cookies plus a 302 redirect, after
 * isAllowedRedirect has vetted the target against the CookieDomain setting.
 */
package cn.dornetec.coreservice.login.controller;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.login.service.JwtTokenService;
import cn.dornetec.framework.login.service.LoginValidationService;
import cn.dornetec.framework.org.model.P_OrgPersonsEntry;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.Cookie;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

/**
 * 登录验证Rest服务
 */
@BeanConfig(appId = "core", beanId = "LoginRest", beanName = "系统登录验证服务", beanType = "Controller", autowired = false, singleton = true, hotMode = true)
public class LoginRest {

	@RestConfig(configName = "登录验证服务", method = "POST", url = "/rest/core/auth/login")
	@Params({
			@Param(id = "userName", name = "用户id", required = true, tip = "用户名userName不能为空!"),
			@Param(id = "password", name = "密码(支持md5加密后的32位字符或明文)", required = true, tip = "密码不能为空!") })
	public DocAndView loginValidate() throws Exception {
		String userId = RequestUtil.getString("userName");
		String password = RequestUtil.getString("password");
		String props = RequestUtil.getString("props");
		// Any result other than the exact string "ok" counts as the failure message and is sent
		// back unchanged with status 400.
		String result = LoginValidationService.validation(userId, password);
		if (result.equals("ok")) {
			DocAndView dv = ViewUtil.getJsonView();
			// 验证成动后执行以下操作
			P_OrgPersonsEntry personObj = LoginValidationService
					.getPersonInfo(userId);
			// The optional props value goes straight into the token, and the expiry comes from the
			// person record, so getPersonInfo has to return a person for every user that passed
			// validation.
			String token = JwtTokenService.getToken(userId, props, "1",
					personObj.getTokenExpiresTime());
			dv.getDoc().put("identitytoken", token);
			dv.getDoc().put("userId", userId);
			dv.getDoc().put("state", true);
			dv.getDoc().put("userName", personObj.getUserName());
			List<Cookie> listCookie = new ArrayList<Cookie>();
			// The token is sent in the body and also in a cookie with path "/", so the browser
			// sends it on every path of the site. Without a configured CookieDomain the cookie
			// gets no domain attribute and stays with the host that served it.
			Cookie cookie = new Cookie("identitytoken", token);
			String cookieDomain = ConfigUtil.getConfig("CookieDomain");
			if (StringUtils.isNotBlank(cookieDomain)) {
				cookie.setDomain(cookieDomain);
			}
			cookie.setPath("/");
			listCookie.add(cookie);
			dv.setCookie(listCookie);
			dv.setContentType("application/json;charset=utf-8");
			return dv;
		} else {
			return ViewUtil.getErrorView(result, 400);
		}
	}

	@RestConfig(configName = "验证token是否有效的服务", method = "POST", url = "/rest/core/auth/validate")
	@Params({ @Param(id = "identitytoken", name = "用户token", required = true), })
	public DocAndView validateToken(String identitytoken) throws Exception {
		// Only a null map counts as failure; after that, the userId is the only value read from
		// the map.
		HashMap<String, String> tokenMap = JwtTokenService.checkTokenValid(
				identitytoken, RequestUtil.getRemoteAddr());
		if (tokenMap == null) {
			return ViewUtil.getErrorView("token无效!", 400);
		}
		String userId = tokenMap.get("userId");
		Document returnDoc = new Document();
		returnDoc.put("userId", userId);
		returnDoc.put("state", true);
		return ViewUtil.getJsonView(returnDoc);
	}

	/**
	 * 这个服务是用于允许直接通过浏览器上的地址栏直接访问的，所以请求方式为GET
	 */
	@RestConfig(configName = "登录验证服务", method = "GET", url = "/rest/core/auth/login")
	@Params({
			// GET allows a plain link to log in. After success, url defaults to /dornetec/admin.
			@Param(id = "identitytoken", name = "用户的token", tip = "使用GET方式直接登录时请传入用户的token", required = true),
			@Param(id = "url", name = "如果验证成功后的重新向url", required = false, defaultValue = "/dornetec/admin") })
	public DocAndView loginAdminFromUrl(String identitytoken, String url)
			throws Exception {
		DocAndView dv = ViewUtil.getJsonView();
		HashMap<String, String> tokenMap = JwtTokenService.checkTokenValid(
				identitytoken, RequestUtil.getRemoteAddr());
		if (tokenMap == null) {
			return ViewUtil.getErrorView("token无效!", 400);
		}
		// 验证成动后执行以下操作
		String userId = tokenMap.get("userId");
		P_OrgPersonsEntry personObj = LoginValidationService
				.getPersonInfo(userId);
		String userName = personObj.getUserName();
		List<Cookie> listCookie = new ArrayList<Cookie>();
		// token验证成功放置在一个名称为"identitytoken" 的cookie中
		Cookie cookie = new Cookie("identitytoken", identitytoken);
		String cookieDomain = ConfigUtil.getConfig("CookieDomain");// 这里从配置文件读取
		// The target is checked before any cookie is set, so a rejected URL returns 400 with no
		// cookies. When CookieDomain is blank, only relative paths pass.
		if (!isAllowedRedirect(url, cookieDomain)) {
			return ViewUtil.getErrorView("url无效!", 400);
		}
		if (StringUtils.isNotBlank(cookieDomain)) {
			cookie.setDomain(cookieDomain);
		}
		cookie.setPath("/");
		// The token cookie is marked Secure and HttpOnly, so browsers send it only over HTTPS and
		// keep it from page scripts. The userName cookie below shares the domain and path but gets
		// neither flag.
		cookie.setSecure(true);
		cookie.setHttpOnly(true);
		// userName放置在一个名称为"userName" 的cookie中
		Cookie userNameCookie = new Cookie("userName", userName);
		if (StringUtils.isNotBlank(cookieDomain)) {
			userNameCookie.setDomain(cookieDomain);
		}
		userNameCookie.setPath("/");
		listCookie.add(cookie);
		listCookie.add(userNameCookie);
		dv.setCookie(listCookie);
		// A 302 with a Location header makes the browser store both cookies and then follow url.
		dv.setResponseCode(302);
		dv.getResponseHeader().put("Location", url);
		return dv;
	}

	/**
	 * 重定向地址只允许本站的相对路径或属于CookieDomain的http(s)地址
	 */
	private static boolean isAllowedRedirect(String url, String cookieDomain) {
		if (url == null) {
			return false;
		}
		URI uri;
		try {
			uri = new URI(url);
		} catch (URISyntaxException e) {
			return false;
		}
		// A relative path such as "/dornetec/admin" has no scheme and no authority, so it passes.
		// "//host/x" has an authority and goes on to the host check.
		if (uri.getScheme() == null && uri.getRawAuthority() == null) {
			return true;
		}
		String scheme = uri.getScheme();
		String host = uri.getHost();
		// An absolute URL needs a scheme, a host and a configured CookieDomain. For example,
		// "javascript:x" has a scheme but no host, so it is refused here.
		if (scheme == null || host == null || StringUtils.isBlank(cookieDomain)) {
			return false;
		}
		if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
			return false;
		}
		// Leading dots are stripped, so ".example.com" and "example.com" match the same hosts. A
		// value made only of dots becomes empty and is refused.
		String domain = cookieDomain.trim().toLowerCase();
		while (domain.startsWith(".")) {
			domain = domain.substring(1);
		}
		if (domain.isEmpty()) {
			return false;
		}
		host = host.toLowerCase();
		// Matching works on whole labels. With domain "example.com", both "example.com" and
		// "a.example.com" pass, but "badexample.com" fails because it does not end with
		// ".example.com".
		return host.equals(domain) || host.endsWith("." + domain);
	}

}
