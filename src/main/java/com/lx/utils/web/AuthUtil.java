package com.lx.utils.web;

import com.lx.entity.UserInfo;
import com.lx.util.LX;
import com.lx.utils.OS;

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
        redisTemplate.opsForValue().set("system-server:user_login_info:token:"+token, userInfo);
        if("false".equals(OS.getProperty("server.atSameTimeLogin", "false"))){
            deleteToken(userInfo);
        }
        redisTemplate.opsForValue().set("system-server:user_login_info:user_id:user_type:token:"+userInfo.getUserId()+userInfo.getUserType(), token);
        return token;
    }

    public void deleteToken(@NotNull(message = "用户信息不能为空!") @Valid UserInfo userInfo) {
        String token = (String)redisTemplate.opsForValue().get("system-server:user_login_info:user_id:user_type:token:"+userInfo.getUserId()+userInfo.getUserType());
        redisTemplate.delete("system-server:user_login_info:token:"+token);
    }

    public UserInfo getUserInfo(HttpServletRequest request) {
        String token = request.getHeader("Authorization");
        UserInfo userInfo = (UserInfo)redisTemplate.opsForValue().get("system-server:user_login_info:token:"+token);
        return userInfo;
    }

}
