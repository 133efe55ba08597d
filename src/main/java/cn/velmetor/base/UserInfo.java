package cn.velmetor.base;

import lombok.Data;

/**
 * 登录用户信息
 */
@Data
public class UserInfo {

    /**
     * 用户token
     */
    private String token;

    /**
     * 租户id
     */
    private String tenantId;
}
