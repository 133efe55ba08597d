package cn.velmetor.util;

import cn.velmetor.base.UserInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the framework's sign-in, which is not part of this project: the login user of the
 * current thread, and the users that were set as login user on this instance, found by their token.
 */
public class UserProvider {

    private static final ThreadLocal<UserInfo> LOCAL_LOGIN_USER = new ThreadLocal<>();

    private static final Map<String, UserInfo> USERS = new ConcurrentHashMap<>();

    /**
     * 当前线程登录用户的token
     */
    public static String getToken() {
        UserInfo userInfo = LOCAL_LOGIN_USER.get();
        return userInfo == null ? null : userInfo.getToken();
    }

    public static UserInfo getLocalLoginUser() {
        return LOCAL_LOGIN_USER.get();
    }

    public static void setLocalLoginUser(UserInfo userInfo) {
        LOCAL_LOGIN_USER.set(userInfo);
        if (userInfo != null && userInfo.getToken() != null) {
            USERS.put(userInfo.getToken(), userInfo);
        }
    }

    /**
     * 根据token获取用户
     */
    public static UserInfo getUser(String token) {
        return USERS.get(token);
    }
}
