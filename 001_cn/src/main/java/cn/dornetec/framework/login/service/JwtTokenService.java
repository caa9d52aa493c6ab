/*
 * Issues and checks signed JWT identity tokens carrying userId, props and tokenType claims. All
 * tokens are signed and verified with one HMAC256 key made in the static initializer, so only
 * tokens issued by this running process verify. getTokenFromRequest finds the raw token that
 * checkTokenValid then verifies and unpacks.
 */
package cn.dornetec.framework.login.service;

import cn.dornetec.framework.core.context.AppContext;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * 用户身份令牌identitytoken(JWT,HMAC256签名)。签名密钥在每次启动时随机生成,重启后需重新登录
 */
public class JwtTokenService {

	private static final Algorithm algorithm;
	/** 用户没有设置有效期时为24小时 */
	private static final long DEFAULT_EXPIRES_MINUTES = 24 * 60;
	private static final String SYSTEM_USERID = "admin";

	static {
		// 32 random bytes give a 256-bit key, matching the HMAC256 hash size.
		byte[] secret = new byte[32];
		new SecureRandom().nextBytes(secret);
		algorithm = Algorithm.HMAC256(secret);
	}

	/**
	 * @param expiresTime 有效期: 数字为小时数,minute#数字为分钟数,空时为默认值
	 */
	public static String getToken(String userId, String props, String tokenType, String expiresTime) {
		long minutes = DEFAULT_EXPIRES_MINUTES;
		if (StringUtils.startsWith(expiresTime, "minute#")) {
			// minute#90 gives 90 minutes; text after the prefix that is not a number falls back to
			// 24 hours.
			minutes = NumberUtils.toLong(expiresTime.substring(7), DEFAULT_EXPIRES_MINUTES);
		} else if (StringUtils.isNumeric(expiresTime)) {
			// A plain digit string counts hours, e.g. 2 gives 120 minutes; blank or other text
			// keeps 24 hours.
			minutes = Long.parseLong(expiresTime) * 60;
		}
		// Expiry is now plus minutes times 60000 ms; a null props becomes empty so the claim is
		// always a string.
		return JWT.create().withClaim("userId", userId).withClaim("props", StringUtils.defaultString(props))
				.withClaim("tokenType", tokenType).withExpiresAt(new Date(System.currentTimeMillis() + minutes * 60000)).sign(algorithm);
	}

	/** 用户的token,默认有效期 */
	public static String getToken(String userId) {
		return getToken(userId, "", "1", "");
	}

	/** 平台自己调用自己的服务时使用的token,用户为安装数据中的管理员 */
	public static String getSystemToken() {
		return getToken(SYSTEM_USERID);
	}

	/** 当前请求用户的token */
	public static String getCurrentUserIdToken() {
		return getToken(AppContext.getUserId());
	}

	/**
	 * 验证token,有效时返回其中的userId、props和tokenType,无效或过期时返回null
	 */
	public static HashMap<String, String> checkTokenValid(String token, String remoteAddr) {
		try {
			// Verification checks signature and expiry; any failure, including a null or malformed
			// token, is caught and reported as null.
			DecodedJWT jwt = JWT.require(algorithm).build().verify(token);
			HashMap<String, String> tokenMap = new HashMap<String, String>();
			tokenMap.put("userId", jwt.getClaim("userId").asString());
			tokenMap.put("props", jwt.getClaim("props").asString());
			tokenMap.put("tokenType", jwt.getClaim("tokenType").asString());
			return tokenMap;
		} catch (Exception e) {
			return null;
		}
	}

	/** 请求中的identitytoken: 请求头、Cookie或请求参数 */
	public static String getTokenFromRequest(HttpServletRequest request) {
		String token = request.getHeader("identitytoken");
		if (StringUtils.isBlank(token) && request.getCookies() != null) {
			for (Cookie cookie : request.getCookies()) {
				if (cookie.getName().equals("identitytoken")) {
					token = cookie.getValue();
				}
			}
		}
		// The request parameter is used only when neither header nor cookie gave a non-blank
		// token.
		if (StringUtils.isBlank(token)) {
			token = request.getParameter("identitytoken");
		}
		return token;
	}
}
