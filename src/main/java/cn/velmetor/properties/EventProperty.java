/*
 * Holds the event publishing type and the Redis publish type settings, each defaulting to a
 * ProjectEventConst constant; PREFIX is static and untouched by the generated accessors.
 */
package cn.velmetor.properties;

import cn.velmetor.consts.ProjectEventConst;

import lombok.Data;

/**
 * 事件配置
 */
@Data
public class EventProperty {
    public static final String PREFIX = "event";

    /**
     * 事件发送模型,默认为redis类型
     */
    public String eventPublishType = ProjectEventConst.EVENT_PUBLISH_TYPE_REDIS;

    /**
     * redis事件发送方式 默认为current类型
     */
    public String redisPublishType = ProjectEventConst.REDIS_PUBLISH_TYPE_CURRENT;
}
