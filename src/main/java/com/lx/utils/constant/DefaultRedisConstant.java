/*
 * Redis key prefixes under the system-server namespace; each ends in a colon so that an appended
 * identifier, such as a token or a user id and type, forms a separate key.
 */
package com.lx.utils.constant;

/**
 * 默认的Redis信息
 *
 */
public class DefaultRedisConstant {

	public interface RedisPrefix {

		public final static String NUMBER_OF_LIMIT = "system-server:numberOfLimit:";//redis 限制访问访问次数前缀
		public final static String USER_LOGIN_INFO_USER_INFO_APPID_BY_TOKEN 			= "system-server:user_login_info:token:";//token信息为key 包含 用户的信息 ，appid信息
		public final static String USER_LOGIN_INFO_TOKEN_BY_USER_ID_USER_TYPE 			= "system-server:user_login_info:user_id:user_type:token:";//记录用户最后一次的token

	}

}
