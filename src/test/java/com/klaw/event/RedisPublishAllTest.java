/*
 * With redis-publish-type set to all, an event on order is expected on the Redis channel
 * myevent_order, without the event: prefix, and still to come back to the order listener.
 */
package com.klaw.event;

import cn.velmetor.module.ProjectEventBuilder;
import cn.velmetor.properties.EventProperty;
import cn.velmetor.util.PublishEventUtil;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import static com.klaw.event.EventTestApplication.RECEIVED;
import static org.junit.jupiter.api.Assertions.assertEquals;

@SpringBootTest(classes = EventTestApplication.class, properties = "event.redis-publish-type=all")
class RedisPublishAllTest {

    @Test
    void allTypeSendsAndSubscribesOnTheSharedChannel(@Autowired EventProperty eventProperty,
                                                     @Autowired BlockingQueue<String> redisChannels) throws Exception {
        // Confirms that the property binding took effect before anything is published.
        assertEquals("all", eventProperty.getRedisPublishType());
        PublishEventUtil.publish(new ProjectEventBuilder("order", "shared"));
        // Equality, not contains: the first channel heard must be exactly myevent_order, so no
        // prefix was added.
        assertEquals("myevent_order", redisChannels.poll(5, TimeUnit.SECONDS));
        // The source shared arriving shows that the subscription to the shared channel delivered
        // the event back to the listener.
        assertEquals("shared", RECEIVED.poll(5, TimeUnit.SECONDS).source());
    }
}
