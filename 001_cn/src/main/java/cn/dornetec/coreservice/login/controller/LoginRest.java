/*
 * Runs the login endpoints that issue and check the identitytoken used across the platform. A scan
 * login sends the scene value to an external user-cache service, takes the returned uid and maps
 * it to a registered person. A password login checks credentials through LoginValidationService.
 * Both build a JWT through JwtTokenService and return it in the JSON body and in a Secure,
 * HttpOnly cookie. The validate endpoint and the GET login both check an existing token against
 * the caller's address. The GET login then sets cookies and redirects to a local path.
 */
package cn.dornetec.coreservice.login.controller;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestAuthType;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.HttpUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.login.service.JwtTokenService;
import cn.dornetec.framework.login.service.LoginValidationService;
import cn.dornetec.framework.org.model.P_OrgPersonsEntry;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import javax.servlet.http.Cookie;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

/**
 * 系统管理员登录验证
 */
@BeanConfig(appId = "core", beanId = "LoginRest", beanName = "系统登录验证服务", beanType = "Controller", autowired = false, singleton = true, hotMode = true)
public class LoginRest {
	@RestConfig(configName = "登录验证服务", method = "POST", url = "/rest/core/auth/scanLogin")
	@Params({@Param(id = "scene", name = "scene", required = true, tip = "登录信息过期！请重新扫码登录")})
	@RestAuthType("0")
	public DocAndView scanLoginValidate(String scene) throws Exception {
		// The scene is URL-encoded, so characters such as & or # stay inside the one query
		// parameter. String.valueOf turns a null scene into the literal text "null".
		String url = "https://scan-login.example/developers-server/rest/user/getUserCacheByScene?scene=" + URLEncoder.encode(String.valueOf(scene), "UTF-8");
		String response = HttpUtil.get(url);
		// Success is judged only by a non-blank body that contains the text "uid" somewhere.
		// Anything else falls through to the error view at the end.
		if (StringUtils.isNotBlank(response) && response.contains("uid")) {
			// 用户认证成功,返回JSON格式的TOKEN
			DocAndView dv = ViewUtil.getJsonView();
			JSONObject responseJson = JSONObject.parseObject(response);
			// The uid must sit inside a nested "data" object of the response.
			String vxUid = responseJson.getJSONObject("data").getString("uid");
			P_OrgPersonsEntry orgPersons = LoginValidationService.getPersonInfoByVxUid(vxUid);
			// A uid that maps to no person record gets an error view, and no token is issued.
			if(Objects.isNull(orgPersons)){//没有在平台注册的话不允许登录
				return ViewUtil.getErrorView("账号未注册  请重新扫码登录！");
			}
			// The scan path passes empty props, unlike the password path, and uses the person's
			// own token expiry time.
			String token = JwtTokenService.getToken(orgPersons.getUserId(), "", "1",orgPersons.getTokenExpiresTime());
			dv.getDoc().put("identitytoken", token);
			dv.getDoc().put("userId", orgPersons.getUserId());
			dv.getDoc().put("state", true);
			dv.getDoc().put("userName", orgPersons.getUserName());
			List<Cookie> listCookie = new ArrayList<>();
			// The cookie repeats the token from the body so the browser sends it back
			// automatically. HttpOnly keeps it away from page scripts, and Secure limits it to
			// HTTPS.
			Cookie cookie = new Cookie("identitytoken", token);
			String cookieDomain = ConfigUtil.getConfig("CookieDomain");
			// The domain is set only when CookieDomain is configured. Otherwise the cookie is
			// host-only.
			if (StringUtils.isNotBlank(cookieDomain)) {
				cookie.setDomain(cookieDomain);
			}
			cookie.setPath("/");
			cookie.setSecure(true);
			cookie.setHttpOnly(true);
			listCookie.add(cookie);
			dv.setCookie(listCookie);
			dv.setContentType("application/json;charset=utf-8");
			return dv;
		} else {
			return ViewUtil.getErrorView("未识别正确的 登录信息  请重新扫码登录！");
		}

	}

	/**
	 * 系统管理职员登录验证，正确会返回identitytoken
	 */
	@RestConfig(configName = "登录验证服务", method = "POST", url = "/rest/core/auth/login")
	@Params({@Param(id = "userName", name = "用户id", required = true, tip = "用户名userName不能为空!"),
			@Param(id = "password", name = "密码(支持md5加密后的32位字符或明文)", required = true, tip = "密码不能为空!") })
	public DocAndView loginValidate() throws Exception {
		String userId = RequestUtil.getString("userName");
		String password = RequestUtil.getString("password");
		// props is not declared in @Params, so it may be absent. It is embedded in the token as
		// given.
		String props = RequestUtil.getString("props");
		// validation returns exactly "ok" on success. Any other string is used as the message of
		// the 400 error view.
		String result = LoginValidationService.validation(userId, password);
		if (result.equals("ok")) { // 用户认证成功,返回JSON格式的TOKEN
			DocAndView dv = ViewUtil.getJsonView();
			// The person is looked up only after validation passed. Its name and token expiry feed
			// the response.
			P_OrgPersonsEntry personObj = LoginValidationService.getPersonInfo(userId);
			String token = JwtTokenService.getToken(userId, props, "1",personObj.getTokenExpiresTime());
			dv.getDoc().put("identitytoken", token);
			dv.getDoc().put("userId", userId);
			dv.getDoc().put("state", true);
			dv.getDoc().put("userName", personObj.getUserName());

			List<Cookie> listCookie = new ArrayList<>();
			Cookie cookie = new Cookie("identitytoken", token);
			String cookieDomain = ConfigUtil.getConfig("CookieDomain");
			if (StringUtils.isNotBlank(cookieDomain)) {
				cookie.setDomain(cookieDomain);
			}
			cookie.setPath("/");
			cookie.setSecure(true);
			cookie.setHttpOnly(true);
			listCookie.add(cookie);
			dv.setCookie(listCookie);
			dv.setContentType("application/json;charset=utf-8");
			return dv;
		} else {
			return ViewUtil.getErrorView(result, 400);
		}

	}

	/**
	 * 验证token是否有效，有效时返回userId
	 */
	@RestConfig(configName = "验证token是否有效的服务", method = "POST", url = "/rest/core/auth/validate")
	@Params({@Param(id = "identitytoken", name = "用户token", required = true) })
	public DocAndView validateToken(String identitytoken) throws Exception {
		// The caller's remote address is passed along with the token. A null map means the token
		// is rejected.
		HashMap<String, String> tokenMap = JwtTokenService.checkTokenValid(identitytoken, RequestUtil.getRemoteAddr());
		if (tokenMap == null) {
			return ViewUtil.getErrorView("token无效!", 400);
		} else {
			String userId = tokenMap.get("userId");
			Document returnDoc = new Document();
			returnDoc.put("userId", userId);// 将userId返回到前端
			returnDoc.put("state", true);// 是否认证成功
			return ViewUtil.getJsonView(returnDoc);
		}
	}

	/**
	 * 根据token直接登录进入后台,返回直接返回userName到前台
	 */
	@RestConfig(configName = "登录验证服务", method = "GET", url = "/rest/core/auth/login")
	@Params({@Param(id = "identitytoken", name = "用户的token", tip = "使用GET方式直接登录时请传入用户的token", required = true),
			@Param(id = "url", name = "如果验证成功后的重新向url", required = false, defaultValue = "/dornetec/admin") })
	public DocAndView loginAdminFromUrl(String identitytoken, String url) throws Exception {
		// This JSON view is used only on the success path, where it becomes a redirect.
		DocAndView dv = ViewUtil.getJsonView();
		HashMap<String, String> tokenMap = JwtTokenService.checkTokenValid(identitytoken, RequestUtil.getRemoteAddr());
		if (tokenMap == null) {
			return ViewUtil.getErrorView("token无效!", 400);
		} else {
			String userId = tokenMap.get("userId");
			P_OrgPersonsEntry personObj = LoginValidationService.getPersonInfo(userId);
			String userName = personObj.getUserName();
			List<Cookie> listCookie = new ArrayList<>();
			// The incoming token is reused as the cookie value. No new token is issued here.
			Cookie cookie = new Cookie("identitytoken", identitytoken);
			String cookieDomain = ConfigUtil.getConfig("CookieDomain");
			if (StringUtils.isNotBlank(cookieDomain)) {
				cookie.setDomain(cookieDomain);
			}
			cookie.setPath("/");
			cookie.setSecure(true);
			cookie.setHttpOnly(true);
			// The userName cookie is neither HttpOnly nor Secure, so page scripts can read it.
			Cookie cookie2 = new Cookie("userName", userName);
			if (StringUtils.isNotBlank(cookieDomain)) {
				cookie2.setDomain(cookieDomain);
			}
			cookie2.setPath("/");
			listCookie.add(cookie);
			listCookie.add(cookie2);
			dv.setCookie(listCookie);
			// A 302 status plus the Location header makes the browser navigate instead of showing
			// the JSON body.
			dv.setResponseCode(302);
			String location = isLocalPath(url) ? url : "/dornetec/admin";
			dv.getResponseHeader().put("Location", location);// 跳转到登录后到地址
			return dv;
		}
	}

	/**
	 * Accepts only same-site absolute paths: non-blank, a single leading slash, and no backslash
	 * or control characters.
	 */
	private static boolean isLocalPath(String url) {
		// A leading "//" is a protocol-relative URL that leaves the site, so it is refused.
		if (StringUtils.isBlank(url) || !url.startsWith("/") || url.startsWith("//")) {
			return false;
		}
		for (int i = 0; i < url.length(); i++) {
			char c = url.charAt(i);
			// Browsers may read a backslash as a slash, so "/\host" could act like "//host".
			// Control characters, 0x00–0x1F and DEL, are refused too.
			if (c == '\\' || c < 0x20 || c == 0x7f) {
				return false;
			}
		}
		return true;
	}

}
