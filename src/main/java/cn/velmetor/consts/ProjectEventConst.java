/*
 * Constants shared by the project event code: the default topic, transport and Redis channel-scope
 * names, the channel prefix, and the message-model codes that ProjectEventProccess compares.
 */
package cn.velmetor.consts;

public class ProjectEventConst {

    // 默认主题名称
    public static final String DEFAULT_TOPIC_NAME = "defMsgToptic";

    // 事件推送用方式
    public static final String EVENT_PUBLISH_TYPE_REDIS = "redis";
    public static final String EVENT_PUBLISH_TYPE_QUEUE = "mq";

    /**
     * Any value other than "all" puts RedisConst.REDIS_EVENT_KEY before DEFAULT_CHANNEL_PREFIX in
     * both the sender and the Redis handler; "all" uses the bare prefix.
     */
    public static final String REDIS_PUBLISH_TYPE_CURRENT = "current";
    public static final String REDIS_PUBLISH_TYPE_ALL = "all";

    public static final String DEFAULT_CHANNEL_PREFIX = "myevent_";

    // 集群消费模式
    public static final int EVENT_PUBLISH_MODEL_CLUSTERING = 1;
    // 广播模式
    public static final int EVENT_PUBLISH_MODEL_BROADCASTING = 2;
    // 仅本地监听
    public static final int EVENT_PUBLISH_MODEL_LOCAL = 3;
}
