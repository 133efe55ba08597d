/*
 * Starts the test application with event-publish-type set to mq, which switches off the Redis
 * configuration. It expects no sender bean and expects publishing to fail with the not-configured
 * message.
 */
package com.klaw.event;

import cn.velmetor.event.ProjectEventSender;
import cn.velmetor.module.ProjectEventBuilder;
import cn.velmetor.util.PublishEventUtil;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

@SpringBootTest(classes = EventTestApplication.class, properties = "event.event-publish-type=mq")
class MqPublishTypeTest {

    @Test
    void startsWithoutASenderAndPublishingFails(@Autowired ApplicationContext context) {
        // Zero senders shows that the conditional Redis configuration did not load.
        assertEquals(0, context.getBeanNamesForType(ProjectEventSender.class).length);
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> PublishEventUtil.publish(new ProjectEventBuilder("order", "x")));
        // The context still started, so only publishing reports the missing channel.
        assertEquals("当前发布渠道未配置", e.getMessage());
    }
}
