/*
 * Provides the test beans: listener methods that put what they saw into the static RECEIVED queue,
 * a queue of the Redis channel names heard on the event container, and a service that opens a
 * dynamic-datasource transaction. Each record holds the listener's name, the event source, the
 * thread name, and that thread's login user and tenant, so tests can check routing, threading and
 * context.
 */
package com.klaw.event;

import cn.velmetor.base.UserInfo;
import cn.velmetor.event.ProjectEventListener;
import cn.velmetor.module.ProjectEventInstance;
import cn.velmetor.util.TenantHolder;
import cn.velmetor.util.UserProvider;

import com.baomidou.dynamic.datasource.annotation.DSTransactional;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.data.redis.listener.PatternTopic;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;
import org.springframework.stereotype.Component;

/**
 * The tests' application: listeners that record what they receive, and the Redis channels that
 * events are sent on.
 */
@SpringBootApplication
public class EventTestApplication {

    /**
     * Static so that listener beans and tests share it; ProjectEventTest clears it before each
     * test.
     */
    public static final BlockingQueue<Received> RECEIVED = new LinkedBlockingQueue<>();

    /**
     * user and tenant are read from the listener's own thread when it runs, not from the event.
     */
    public record Received(String listener, Object source, String thread, UserInfo user, String tenant) {
    }

    @Bean
    public BlockingQueue<String> redisChannels(ObjectProvider<RedisMessageListenerContainer> container) {
        BlockingQueue<String> channels = new LinkedBlockingQueue<>();
        // The pattern *myevent_* catches any channel containing myevent_, with or without a prefix
        // such as event:. When no container bean exists, the queue stays empty.
        container.ifAvailable(c -> c.addMessageListener((message, pattern) -> channels.add(new String(message.getChannel())), new PatternTopic("*myevent_*")));
        return channels;
    }

    @Component
    public static class Listeners {

        /**
         * ProjectEventTest expects this to listen on order in the default topic, which it queries
         * as defMsgToptic, and expects no listener for the empty entry.
         */
        @ProjectEventListener(channel = {"order", ""})
        public void order(ProjectEventInstance event) {
            record("order", event);
        }

        /**
         * Same channel as order but on topic audit, so an event on order reaches only one of the
         * two, chosen by topic.
         */
        @ProjectEventListener(toptic = "audit", channel = "order")
        public void audit(ProjectEventInstance event) {
            record("audit", event);
        }

        /**
         * Most tests publish on ship-N channels to reach this listener, which only records.
         */
        @ProjectEventListener(channelRegex = "ship-\\d+")
        public void ship(ProjectEventInstance event) {
            record("ship", event);
        }

        /**
         * The event is the root object, so channel here is the event's channel.
         */
        @ProjectEventListener(channelSpel = "channel.startsWith('pay')")
        public void pay(ProjectEventInstance event) {
            record("pay", event);
        }

        /**
         * Has no parameter, so record stores a null source.
         */
        @ProjectEventListener(channel = "ping")
        public void ping() {
            record("ping", null);
        }

        @ProjectEventListener(channel = "boom")
        public void boom(ProjectEventInstance event) {
            record("boom", event);
            // Throws after recording, so ProjectEventTest can see that it ran and then that the
            // same event id is handled again after the failure.
            throw new IllegalStateException("boom");
        }

        private void record(String listener, ProjectEventInstance event) {
            // The thread name tells a test whether the listener ran on the publishing thread or on
            // an executor.
            RECEIVED.add(new Received(listener, event == null ? null : event.getSource(), Thread.currentThread().getName(),
                    UserProvider.getLocalLoginUser(), TenantHolder.getDatasourceId()));
        }
    }

    @Component
    public static class DsTxService {

        /**
         * work runs inside a dynamic-datasource local transaction; an exception from work rolls it
         * back and propagates.
         */
        @DSTransactional
        public void inTransaction(Runnable work) {
            work.run();
        }
    }
}
