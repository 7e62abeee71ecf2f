/*
 * Keeps login sessions in Redis as two mappings: a random 32-character token to the UserInfo
 * object, and the user id plus user type to that user's latest token. createToken writes both,
 * getUserInfo resolves the Authorization header through the first, and deleteToken uses the second
 * to find and remove a user's current token entry.
 */
package com.lx.utils.web;

import com.lx.entity.UserInfo;
import com.lx.util.LX;
import com.lx.utils.OS;
import com.lx.utils.constant.DefaultBaseConstant;
import com.lx.utils.constant.DefaultRedisConstant;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;

/**
 * token认证
 */
@Component
public class AuthUtil {

    @Autowired
    private RedisTemplate redisTemplate;

    public String createToken(@NotNull(message = "用户信息不能为空!") @Valid UserInfo userInfo) {
        String token = LX.uuid32();
        redisTemplate.opsForValue().set(DefaultRedisConstant.RedisPrefix.USER_LOGIN_INFO_USER_INFO_APPID_BY_TOKEN+token, userInfo);
        // When concurrent login is off, the old token is removed after the new token entry is
        // written but before the reverse mapping is overwritten, so deleteToken still finds the
        // previous token rather than the new one.
        if("false".equals(OS.getProperty(DefaultBaseConstant.SERVER_AT_SAME_TIME_LOGIN, "false"))){
            deleteToken(userInfo);
        }
        redisTemplate.opsForValue().set(DefaultRedisConstant.RedisPrefix.USER_LOGIN_INFO_TOKEN_BY_USER_ID_USER_TYPE+userInfo.getUserId()+userInfo.getUserType(), token);
        return token;
    }

    public void deleteToken(@NotNull(message = "用户信息不能为空!") @Valid UserInfo userInfo) {
        String token = (String)redisTemplate.opsForValue().get(DefaultRedisConstant.RedisPrefix.USER_LOGIN_INFO_TOKEN_BY_USER_ID_USER_TYPE+userInfo.getUserId()+userInfo.getUserType());
        redisTemplate.delete(DefaultRedisConstant.RedisPrefix.USER_LOGIN_INFO_USER_INFO_APPID_BY_TOKEN+token);
    }

    public UserInfo getUserInfo(HttpServletRequest request) {
        String token = request.getHeader("Authorization");
        return (UserInfo)redisTemplate.opsForValue().get(DefaultRedisConstant.RedisPrefix.USER_LOGIN_INFO_USER_INFO_APPID_BY_TOKEN+token);
    }

}
