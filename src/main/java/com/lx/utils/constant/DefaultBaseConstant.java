/*
 * String constants shared across the program: context keys such as firmId, which RabbitUtil passes
 * to OS.put, property names for server URL patterns and the login policy, and the text forms of
 * yes/no flags.
 */
package com.lx.utils.constant;

/**
 * 默认的基础常量
 *
 */
public class DefaultBaseConstant {

	public final static String 		REQAUTHSTRING 					= "REQAUTHSTRING";
	public final static String 		USER_INFO 						= "USER_INFO";
	public final static String 		USER_ID	 						= "USER_ID";
	public final static String 		AUTH_INFO 						= "AuthInfo";
	public final static String		FIRM_ID							= "firmId";
	public final static String      VERSION                			= "version";
	public final static String      CLIENT_TYPE                		= "clientType";


	/**
	 * These four are property keys, not values; the URL patterns and the flag are whatever is
	 * configured under these names.
	 */
	public final static String		SERVER_ENCRYPTION_AUTHENTICATION 		= "server.encryptionAuthentication";//需要加密且认证
	public final static String		SERVER_NOTAUTH 							= "server.notAuth.url.pattern";//不需要认证
	public final static String		SERVER_NOTAUTHANDENCRYPTION				= "server.notAuthAndEncryption.url.pattern";//不需要加密且不需要认证
	public final static String		SERVER_AT_SAME_TIME_LOGIN 				= "server.atSameTimeLogin";//是否允许同时登陆,多人一个账号
	

	/**
	 * Inside this class the simple name Boolean resolves to this interface, not java.lang.Boolean,
	 * so code here must write the full name to use the wrapper type.
	 */
	public interface Boolean{
		/** 是 */
		public final static String      YES                	= "true";
		/** 否 */
		public final static String      NO            		= "false";
	}
	/**
	 * Same yes/no idea as Boolean but as "1" and "0", so values from the two sets never compare
	 * equal to each other.
	 */
	public interface Enabled{
		/** 是 */
		public final static String      YES                	= "1";
		/** 否 */
		public final static String      NO            		= "0";
	}

}
