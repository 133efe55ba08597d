/*
 * Runs the event module end to end against Redis and the test listeners. It covers bean wiring,
 * listener lookup by topic, channel, regex and SpEL, Redis and local publishing, which thread runs
 * a listener, handling an event id once in clustering mode, after-commit publishing with Spring
 * and dynamic-datasource transactions, and the user and tenant a listener runs as. Every test
 * reads listener calls from the static RECEIVED queue.
 */
package com.klaw.event;

import cn.velmetor.base.UserInfo;
import cn.velmetor.config.ConfigValueUtil;
import cn.velmetor.database.util.TenantDataSourceUtil;
import cn.velmetor.event.ProjectEventHolder;
import cn.velmetor.event.ProjectEventProccess;
import cn.velmetor.handler.ProjectEventRedisMessageHandler;
import cn.velmetor.handler.ProjectEventRedisSender;
import cn.velmetor.module.ProjectEventBuilder;
import cn.velmetor.module.ProjectEventInstance;
import cn.velmetor.util.PublishEventUtil;
import cn.velmetor.util.UserProvider;

import com.github.yitter.idgen.YitIdHelper;
import com.klaw.event.EventTestApplication.DsTxService;
import com.klaw.event.EventTestApplication.Received;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.transaction.support.TransactionTemplate;

import static com.klaw.event.EventTestApplication.RECEIVED;
import static org.junit.jupiter.api.Assertions.*;

/**
 * enable-logic-delete=true turns on the tenant switch that the last test checks; one core thread
 * makes consecutive async events run on the same pooled thread, which the user test relies on.
 */
@SpringBootTest(classes = EventTestApplication.class, properties = {"config.enable-logic-delete=true", "spring.task.execution.pool.core-size=1"})
class ProjectEventTest {

    @Autowired
    ApplicationContext context;

    @Autowired
    BlockingQueue<String> redisChannels;

    // RECEIVED is static and redisChannels is a singleton bean, so both outlive a test and are
    // emptied first.
    @BeforeEach
    void clear() {
        RECEIVED.clear();
        redisChannels.clear();
    }

    // Tests log in on the JUnit thread, so clearing here keeps the next test from publishing as
    // that user or tenant.
    @AfterEach
    void logout() {
        UserProvider.setLocalLoginUser(null);
        TenantDataSourceUtil.switchTenant(null);
    }

    static Received next() throws InterruptedException {
        // Waits up to five seconds because Redis and async delivery happen on other threads.
        Received received = RECEIVED.poll(5, TimeUnit.SECONDS);
        assertNotNull(received, "no listener was called");
        return received;
    }

    static void assertNothingMore() throws InterruptedException {
        // One second with nothing received is taken to mean that no further listener ran.
        assertNull(RECEIVED.poll(1, TimeUnit.SECONDS));
    }

    static UserInfo login(String token, String tenantId) {
        UserInfo user = new UserInfo();
        user.setToken(token);
        user.setTenantId(tenantId);
        // Besides setting the thread's user, setLocalLoginUser stores the user by token, so it can
        // later be found with getUser.
        UserProvider.setLocalLoginUser(user);
        return user;
    }

    @Test
    void startJoinsTheEventBeans() {
        // Exactly one bean of each type, which shows that the Redis configuration was active by
        // default.
        for (Class<?> type : new Class<?>[]{ProjectEventProccess.class, ProjectEventRedisSender.class, ProjectEventRedisMessageHandler.class, PublishEventUtil.class}) {
            assertEquals(1, context.getBeanNamesForType(type).length, type.getName());
        }
        assertSame(context, PublishEventUtil.getPublisher());
    }

    @Test
    void listenersRegisterPerChannelRegexAndSpelOnTheirTopic() {
        // The order listener names no topic, so it lands in the default topic, queried here as
        // defMsgToptic.
        assertEquals(1, listeners("defMsgToptic", "order"));
        assertEquals(1, listeners("audit", "order"));
        assertEquals(1, listeners("defMsgToptic", "ship-12"));
        // ship-12x fails because the regex must match the whole channel.
        assertEquals(0, listeners("defMsgToptic", "ship-12x"));
        assertEquals(1, listeners("defMsgToptic", "payment"));
        // The SpEL listener is registered on the default topic only.
        assertEquals(0, listeners("audit", "payment"));
        // The empty channel entry on the order listener registers nothing.
        assertEquals(0, listeners("defMsgToptic", ""));
    }

    private int listeners(String topic, String channel) {
        // The event is built with a null source only to run the matchers; nothing is published.
        return ProjectEventHolder.getEventListener(topic, new ProjectEventInstance(topic, channel, null)).size();
    }

    @Test
    void publishGoesOverRedisToTheListenersThatFit() throws Exception {
        // The two-argument builder takes channel and source on the default topic; the
        // three-argument one takes topic, channel and source.
        PublishEventUtil.publish(new ProjectEventBuilder("order", "o-1"));
        PublishEventUtil.publish(new ProjectEventBuilder("audit", "order", "a-1"));
        PublishEventUtil.publish(new ProjectEventBuilder("ping", "p-1"));
        // No listener has channel nobody, so only three calls arrive, yet the event is still sent,
        // as the channel check below shows.
        PublishEventUtil.publish(new ProjectEventBuilder("nobody", "n-1"));
        Map<String, Object> received = new HashMap<>();
        // Arrival order is not fixed, so the results are collected into a map by listener name.
        for (int i = 0; i < 3; i++) {
            Received r = next();
            received.put(r.listener(), r.source());
        }
        Map<String, Object> expected = new HashMap<>(Map.of("order", "o-1", "audit", "a-1"));
        // Map.of rejects null values, so ping's null source is added separately.
        expected.put("ping", null);
        assertEquals(expected, received);
        assertNothingMore();
        // The channel is the event: prefix, then myevent_, then the channel name.
        assertTrue(redisChannels.contains("event:myevent_nobody"), redisChannels.toString());
    }

    @Test
    void localEventIsConsumedHereAndNeverSentToRedis() throws Exception {
        // ship-7 matches the ship regex listener; a local event stays in this JVM.
        PublishEventUtil.publishLocalEvent(new ProjectEventBuilder("ship-7", "local"));
        assertEquals("local", next().source());
        // Nothing is heard on Redis within one second.
        assertNull(redisChannels.poll(1, TimeUnit.SECONDS));
    }

    @Test
    void syncRunsOnThePublishingThreadAsyncAndRedisEventsOnTheExecutor() throws Exception {
        PublishEventUtil.publishLocalEvent(new ProjectEventBuilder("ship-1", "sync").setAsync(false));
        // A plain poll is enough: a sync local event has already run on this thread when
        // publishing returns.
        assertEquals(Thread.currentThread().getName(), RECEIVED.poll().thread());
        PublishEventUtil.publishLocalEvent(new ProjectEventBuilder("ship-1", "async"));
        // task- is the thread name prefix of Spring Boot's default task executor.
        assertTrue(next().thread().startsWith("task-"));
        // Even with async false, an event that comes back from Redis is handled on the executor,
        // not the publishing thread.
        PublishEventUtil.publish(new ProjectEventBuilder("ship-1", "redis").setAsync(false));
        assertTrue(next().thread().startsWith("task-"));
    }

    @Test
    void clusteringHandlesAnEventIdOnceBroadcastingEveryTimeAndAFailureReleasesTheLock() throws Exception {
        // A fresh id from the id generator, so no earlier run can already have handled it.
        long clustered = YitIdHelper.nextId();
        PublishEventUtil.publish(new ProjectEventBuilder("ship-2", "c").setEventId(clustered));
        next();
        // Same id with the default message model: the second delivery is expected to be skipped.
        PublishEventUtil.publish(new ProjectEventBuilder("ship-2", "c").setEventId(clustered));
        assertNothingMore();

        long broadcast = YitIdHelper.nextId();
        // Message model 2 is broadcasting, where each delivery of the same id is handled.
        PublishEventUtil.publish(new ProjectEventBuilder("ship-2", "b").setEventId(broadcast).setMessageModel(2));
        PublishEventUtil.publish(new ProjectEventBuilder("ship-2", "b").setEventId(broadcast).setMessageModel(2));
        next();
        next();

        long failed = YitIdHelper.nextId();
        // boom records its single call and then throws.
        PublishEventUtil.publish(new ProjectEventBuilder("boom", "f").setEventId(failed));
        next();
        // The failure is not followed by a second call on its own.
        assertNothingMore();
        PublishEventUtil.publish(new ProjectEventBuilder("boom", "f").setEventId(failed));
        // Publishing the same id again reaches the listener, so the failure released the id's
        // lock.
        assertEquals("boom", next().listener());
    }

    @Test
    void afterCommitEventsWaitForTheCommitAndAreDroppedOnRollback(@Autowired TransactionTemplate transactionTemplate,
                                                                 @Autowired DsTxService dsTxService) {
        publishAfterCommit("outside");
        // A plain poll works because the sync listener ran on this thread and no transaction was
        // open.
        assertEquals("outside", RECEIVED.poll().source());

        // The listener runs when the transaction commits, which happens before
        // executeWithoutResult returns.
        transactionTemplate.executeWithoutResult(status -> publishAfterCommit("spring"));
        assertEquals("spring", RECEIVED.poll().source());
        transactionTemplate.executeWithoutResult(status -> {
            publishAfterCommit("spring-rollback");
            // Marked rollback-only, so the event must never reach the listener; this is checked at
            // the end.
            status.setRollbackOnly();
        });

        // Same check with the dynamic-datasource transaction of DsTxService.
        dsTxService.inTransaction(() -> publishAfterCommit("ds"));
        assertEquals("ds", RECEIVED.poll().source());
        // The exception rolls back the dynamic-datasource transaction and propagates out of
        // inTransaction.
        assertThrows(IllegalStateException.class, () -> dsTxService.inTransaction(() -> {
            publishAfterCommit("ds-rollback");
            throw new IllegalStateException("rollback");
        }));
        // Neither rolled-back event was handled.
        assertTrue(RECEIVED.isEmpty(), RECEIVED.toString());
    }

    /**
     * A synchronous local event: its listener has run when publishing returns, unless it waits for a commit.
     */
    private static void publishAfterCommit(String source) {
        // ship-3 matches the ship regex listener.
        PublishEventUtil.publishLocalEvent(new ProjectEventBuilder("ship-3", source).setAsync(false).setAfterCommitTransaction(true));
        // Only the outside call has no open transaction, so only there may the listener already
        // have run.
        if (!source.equals("outside")) {
            assertTrue(RECEIVED.isEmpty(), "handled before the commit: " + source);
        }
    }

    @Test
    void redisAndAsyncLocalListenersRunAsThePublishersUserAndTenant() throws Exception {
        // Redis path: the listener is expected to run as the user and tenant that published.
        UserInfo redisUser = login("token-redis", "tenant-redis");
        PublishEventUtil.publish(new ProjectEventBuilder("ship-4", "r"));
        Received received = next();
        assertEquals(redisUser, received.user());
        assertEquals("tenant-redis", received.tenant());

        // The local async path must carry them to the executor thread as well.
        UserInfo localUser = login("token-local", "tenant-local");
        PublishEventUtil.publishLocalEvent(new ProjectEventBuilder("ship-4", "l"));
        received = next();
        assertEquals(localUser, received.user());
        assertEquals("tenant-local", received.tenant());

        // the next event, without user, runs on the same pooled thread (core size 1)
        logout();
        PublishEventUtil.publishLocalEvent(new ProjectEventBuilder("ship-4", "none"));
        received = next();
        assertNull(received.user());
        assertNull(received.tenant());
    }

    @Test
    void tenantSwitchFallsBackToTheEventsTenantAndIsOffWithTheSetting(@Autowired ConfigValueUtil configValueUtil) throws Exception {
        // The user has no tenant, so the listener is expected to fall back to the tenant that was
        // set on the publishing thread.
        login("token-no-tenant", null);
        TenantDataSourceUtil.switchTenant("tenant-of-event");
        PublishEventUtil.publish(new ProjectEventBuilder("ship-5", "e"));
        assertEquals("tenant-of-event", next().tenant());

        // Turns the tenant switch off on the shared ConfigValueUtil bean; the finally block turns
        // it back on so that other tests still see it on.
        configValueUtil.setEnableLogicDelete(false);
        try {
            login("token-switch-off", "tenant-switch-off");
            PublishEventUtil.publish(new ProjectEventBuilder("ship-5", "o"));
            Received received = next();
            // The user still travels with the event when the switch is off.
            assertEquals("token-switch-off", received.user().getToken());
            // Only the tenant is no longer switched to the user's tenant.
            assertNotEquals("tenant-switch-off", received.tenant());
        } finally {
            configValueUtil.setEnableLogicDelete(true);
        }
    }
}
