/*
 * Subscribes to the project's Redis event channels and turns each message into a Spring
 * application event. The subscription pattern is built from the configured Redis publish type,
 * using the same prefix rule as ProjectEventRedisSender. Each body is parsed as JSON into a
 * ProjectEventInstance. The event is marked async before it is published, so ProjectEventProccess
 * handles it on its @Async listener.
 */
package cn.velmetor.handler;

import cn.velmetor.constant.GlobalConst;
import cn.velmetor.consts.ProjectEventConst;
import cn.velmetor.consts.RedisConst;
import cn.velmetor.module.ProjectEvent;
import cn.velmetor.module.ProjectEventInstance;
import cn.velmetor.properties.EventProperty;

import com.alibaba.fastjson.JSON;

import jakarta.validation.constraints.NotNull;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.data.redis.connection.Message;
import org.springframework.data.redis.listener.KeyspaceEventMessageListener;
import org.springframework.data.redis.listener.PatternTopic;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;
import org.springframework.data.redis.listener.Topic;
import org.springframework.lang.Nullable;

/**
 * 项目自定义事件Redis订阅处理
 */
public class ProjectEventRedisMessageHandler extends KeyspaceEventMessageListener implements ApplicationEventPublisherAware {

    private final static Logger log = LoggerFactory.getLogger(ProjectEventRedisMessageHandler.class);
    /**
     * This field is static and reassigned by every constructor call, so all instances share the
     * pattern from the most recent construction.
     */
    private static Topic TOPIC_ALL_KEYEVENTS;
    private String keyprefix;

    @Nullable
    private ApplicationEventPublisher publisher;

    public ProjectEventRedisMessageHandler(RedisMessageListenerContainer listenerContainer, EventProperty eventProperties) {
        super(listenerContainer);
        //redis 监听模式
        if (Objects.equals(eventProperties.getRedisPublishType(), ProjectEventConst.REDIS_PUBLISH_TYPE_ALL)) {
            keyprefix = ProjectEventConst.DEFAULT_CHANNEL_PREFIX;
        } else {
            keyprefix = RedisConst.REDIS_EVENT_KEY + ProjectEventConst.DEFAULT_CHANNEL_PREFIX;
        }
        TOPIC_ALL_KEYEVENTS = new PatternTopic(keyprefix + "*");
        log.info("初始化自定义事件Redis监听器");
    }

    @Override
    protected void doRegister(RedisMessageListenerContainer container) {
        // Overrides the parent's keyspace-event registration so that only the project channel
        // pattern is subscribed.
        container.addMessageListener(this, TOPIC_ALL_KEYEVENTS);
    }

    /**
     * 接收redis消息
     *
     * @param message
     */
    @Override
    protected void doHandleMessage(@NotNull Message message) {
        // The channel is decoded only for the debug log. Routing relies on the topic and channel
        // fields inside the parsed body.
        String channel = new String(message.getChannel(), GlobalConst.DEFAULT_CHARSET);
        if (log.isDebugEnabled()) {
            log.debug("事件监听收到Redis消息, channel: {}, body: {}", channel, new String(message.getBody(), GlobalConst.DEFAULT_CHARSET));
        }
        publishEvent(JSON.parseObject(message.getBody(), ProjectEventInstance.class));
    }

    protected void publishEvent(ProjectEvent event) {
        // Until Spring injects the publisher, incoming messages are ignored.
        if (publisher != null) {
            // Setting async is what steers the event to onApplicationEventAsync, which also clears
            // the thread-local user and tenant afterwards.
            event.setAsync(true);
            publisher.publishEvent(event);
        }
    }

    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        publisher = applicationEventPublisher;
    }
}
