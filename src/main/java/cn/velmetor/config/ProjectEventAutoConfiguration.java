/*
 * Wires the event module: properties, config values, the start check, the listener bean
 * post-processor, the multi-datasource after-commit listener factory, the processing bean with its
 * lock template, and PublishEventUtil. When event-publish-type is redis or unset, a nested
 * configuration adds a Redis sender that writes JSON, a listener container and the message handler
 * that uses it. With any other publish type there is no sender bean, so PublishEventUtil receives
 * null, as MqPublishTypeTest expects.
 */
package cn.velmetor.config;

import cn.velmetor.consts.ProjectEventConst;
import cn.velmetor.event.ProjectEventListenerAnnotationBeanPostProcessor;
import cn.velmetor.event.ProjectEventProccess;
import cn.velmetor.event.ProjectEventSender;
import cn.velmetor.handler.ProjectEventRedisMessageHandler;
import cn.velmetor.handler.ProjectEventRedisSender;
import cn.velmetor.properties.EventProperty;
import cn.velmetor.util.PublishEventUtil;

import com.alibaba.fastjson.support.spring.FastJsonRedisSerializer;
import com.baomidou.dynamic.datasource.tx.DsTxEventListenerFactory;
import com.baomidou.lock.LockTemplate;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;
import org.springframework.scheduling.annotation.EnableAsync;

/**
 * 项目事件自动配置
 */
@AutoConfiguration
@EnableAsync
public class ProjectEventAutoConfiguration {

    /**
     * Binds the settings under EventProperty.PREFIX, the same prefix the nested Redis condition
     * reads.
     */
    @Bean
    @ConfigurationProperties(prefix = EventProperty.PREFIX)
    public EventProperty eventProperty() {
        return new EventProperty();
    }

    @Bean
    public ConfigValueUtil configValueUtil() {
        return new ConfigValueUtil();
    }

    /**
     * Must be a bean so that Spring delivers ApplicationStartedEvent to it; the pool and queue it
     * checks are static.
     */
    @Bean
    public ApplicationStartErrorCheck applicationStartErrorCheck() {
        return new ApplicationStartErrorCheck();
    }

    /**
     * Declared static so that Spring can create this bean post-processor without first creating
     * the configuration class, which would otherwise be created too early to be post-processed
     * itself.
     */
    @Bean
    public static ProjectEventListenerAnnotationBeanPostProcessor projectEventListenerAnnotationBeanPostProcessor() {
        return new ProjectEventListenerAnnotationBeanPostProcessor();
    }

    /**
     * 多数据源本地事务提交后执行 @DsTxEventListener 方法
     */
    @Bean
    @ConditionalOnMissingBean
    public static DsTxEventListenerFactory dsTxEventListenerFactory() {
        // Used only when the application defines no DsTxEventListenerFactory of its own; it is
        // static for the same reason as the post-processor.
        return new DsTxEventListenerFactory();
    }

    @Bean
    public ProjectEventProccess projectEventProccess(LockTemplate lockTemplate, ConfigValueUtil configValueUtil) {
        // Takes its lock template and config values from the context, so the context cannot start
        // without a LockTemplate bean.
        return new ProjectEventProccess(lockTemplate, configValueUtil);
    }

    /**
     * 没有事件发送器时也能启动, 发布时报"当前发布渠道未配置"
     */
    @Bean
    public PublishEventUtil publishEventUtil(ObjectProvider<ProjectEventSender> eventSender) {
        // getIfAvailable gives null when no ProjectEventSender bean exists, and throws if there
        // are several and none is primary.
        return new PublishEventUtil(eventSender.getIfAvailable());
    }

    /**
     * redis 订阅发布
     */
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnProperty(prefix = EventProperty.PREFIX, name = "event-publish-type", havingValue = ProjectEventConst.EVENT_PUBLISH_TYPE_REDIS, matchIfMissing = true)
    static class RedisEventConfiguration {

        /**
         * Because matchIfMissing is set, Redis is the default when event-publish-type is not
         * configured.
         */
        @Bean
        public ProjectEventRedisSender projectEventRedisSender(RedisConnectionFactory connectionFactory, EventProperty eventProperty) {
            // 事件以json发送, 订阅端按json解析
            RedisTemplate<String, Object> redisTemplate = new RedisTemplate<>();
            redisTemplate.setConnectionFactory(connectionFactory);
            redisTemplate.setValueSerializer(new FastJsonRedisSerializer<>(Object.class));
            // Must be called by hand because this template is not a bean, so Spring never
            // initialises it; keys keep the template's default serializer.
            redisTemplate.afterPropertiesSet();
            return new ProjectEventRedisSender(redisTemplate, eventProperty);
        }

        /**
         * As a bean, this container is started and stopped by Spring's lifecycle;
         * EventTestApplication also looks it up to watch the channels events are sent on.
         */
        @Bean
        public RedisMessageListenerContainer projectEventRedisMessageListenerContainer(RedisConnectionFactory connectionFactory) {
            RedisMessageListenerContainer container = new RedisMessageListenerContainer();
            container.setConnectionFactory(connectionFactory);
            return container;
        }

        @Bean
        public ProjectEventRedisMessageHandler projectEventRedisMessageHandler(RedisMessageListenerContainer projectEventRedisMessageListenerContainer, EventProperty eventProperty) {
            return new ProjectEventRedisMessageHandler(projectEventRedisMessageListenerContainer, eventProperty);
        }
    }
}
