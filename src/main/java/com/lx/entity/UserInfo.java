/*
 * Holds a user's id and type as plain strings and can be serialized as a whole.
 */
package com.lx.entity;

import java.io.Serializable;

import lombok.Data;

/**
 * 登录用户信息, 保存在Redis中
 */
@Data
public class UserInfo implements Serializable {

    private String userId;

    private String userType;
}
