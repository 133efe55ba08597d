package cn.velmetor.properties;

import lombok.Data;

/**
 * 事件配置
 */
@Data
public class EventProperty {
    /**
     * Configuration key prefix for these settings.
     */
    public static final String PREFIX = "event";

    /**
     * 事件发送模型,默认为redis类型
     */
    public String eventPublishType = "redis";

    /**
     * redis事件发送方式 默认为current类型
     */
    public String redisPublishType = "current";
}
