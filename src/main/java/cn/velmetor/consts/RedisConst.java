package cn.velmetor.consts;

/**
 * Redis key 前缀
 */
public class RedisConst {

    // lock4j 事件锁前缀
    public static final String REDIS_LOCK4J_PREFIX = "lock4j:event";

    // 事件channel前缀, current 模式下加在 myevent_ 前面
    public static final String REDIS_EVENT_KEY = "event:";
}
