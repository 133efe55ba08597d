/*
 * Publishes events to Redis pub/sub on a channel derived from the event's own channel and the
 * configured publish type. The prefix rule mirrors the pattern subscribed by
 * ProjectEventRedisMessageHandler.
 */
package cn.velmetor.handler;

import cn.velmetor.consts.ProjectEventConst;
import cn.velmetor.consts.RedisConst;
import cn.velmetor.event.ProjectEventSender;
import cn.velmetor.module.ProjectEvent;
import cn.velmetor.properties.EventProperty;

import com.alibaba.fastjson.JSON;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * redis 订阅发布
 */
public class ProjectEventRedisSender implements ProjectEventSender {

    private final static Logger log = LoggerFactory.getLogger(ProjectEventRedisSender.class);

    private RedisTemplate redisTemplate;

    private EventProperty eventProperties;

    public ProjectEventRedisSender(RedisTemplate redisTemplate, EventProperty eventProperties) {
        this.redisTemplate = redisTemplate;
        this.eventProperties = eventProperties;
    }

    @Override
    public void send(ProjectEvent event) {
        //构造Redis Channel
        String channel = event.getChannel();
        //redis 监听模式
        if (Objects.equals(eventProperties.getRedisPublishType(), ProjectEventConst.REDIS_PUBLISH_TYPE_ALL)) {
            // For example, event channel "order" becomes "myevent_order" under "all". Under any
            // other type it becomes REDIS_EVENT_KEY + "myevent_order".
            channel = ProjectEventConst.DEFAULT_CHANNEL_PREFIX + channel;
        } else {
            channel = RedisConst.REDIS_EVENT_KEY + ProjectEventConst.DEFAULT_CHANNEL_PREFIX + channel;

        }
        // The receiving handler parses the body with fastjson, so the template's value serializer
        // has to write JSON that maps onto ProjectEventInstance.
        redisTemplate.convertAndSend(channel, event);
        if (log.isDebugEnabled()) {
            log.debug("发送Redis自定义事件: {}", JSON.toJSONString(event));
        }
    }
}
