/*
 * Dispatches ProjectEventInstance application events to the callbacks ProjectEventHolder returns
 * for the event's topic and channel. It runs on the publishing thread, or through @Async when the
 * event's async flag is set. In the clustering model, a lock4j lock keyed by application name and
 * event id lets only one instance handle a given event. Before the callbacks run, the user is
 * restored from the event token, and the tenant datasource is switched when logic delete is
 * enabled. On failure the lock is released and the exception rethrown; after success the lock is
 * kept until it expires.
 */
package cn.velmetor.event;

import cn.velmetor.base.UserInfo;
import cn.velmetor.config.ConfigValueUtil;
import cn.velmetor.consts.ProjectEventConst;
import cn.velmetor.consts.RedisConst;
import cn.velmetor.database.util.TenantDataSourceUtil;
import cn.velmetor.module.ProjectEvent;
import cn.velmetor.module.ProjectEventInstance;
import cn.velmetor.util.StringUtil;
import cn.velmetor.util.UserProvider;

import com.alibaba.fastjson.JSON;
import com.baomidou.lock.LockInfo;
import com.baomidou.lock.LockTemplate;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;

/**
 * 事件转发处理
 */
public class ProjectEventProccess {

    private final static Logger log = LoggerFactory.getLogger(ProjectEventProccess.class);

    private final LockTemplate lockTemplate;

    private final ConfigValueUtil configValueUtil;

    /**
     * 1000*60*60*24 = 86,400,000 ms, which is 24 hours. The product fits in int before being
     * widened to long.
     */
    private final long LOCK_TIME = 1000 * 60 * 60 *24;

    public ProjectEventProccess(LockTemplate lockTemplate, ConfigValueUtil configValueUtil) {
        this.lockTemplate = lockTemplate;
        this.configValueUtil = configValueUtil;
    }


    /**
     * The SpEL condition splits delivery: events with async false run here on the publisher's
     * thread.
     */
    @EventListener(condition = "!#event.async")
    public void onApplicationEvent(ProjectEventInstance event) {
        this.processEvent(event);
    }

    @Async
    @EventListener(condition = "#event.async")
    public void onApplicationEventAsync(ProjectEventInstance event) {
        try {
            this.processEvent(event);
        } finally {
            // 线程池线程会被复用, 处理完成后清除恢复的用户和租户信息
            UserProvider.setLocalLoginUser(null);
            TenantDataSourceUtil.switchTenant(null);
        }
    }

    /**
     * Takes the callback list once up front. An empty list skips both the lock and the context
     * restore, and the loop below does nothing.
     */
    private void processEvent(ProjectEvent event) {
        String topic = event.getToptic();
        // 锁
        LockInfo lock = null;
        // 获取事件监听方法
        List<Consumer<ProjectEvent>> eventListener = ProjectEventHolder.getEventListener(topic, event);
        // 如果监听消息, 且监听器存在, 进行抢答模式处理, 判断是否可以响应
        if (!eventListener.isEmpty() && Objects.equals(event.getMessageModel(), ProjectEventConst.EVENT_PUBLISH_MODEL_CLUSTERING)) {
            // 锁key 事件id 具备幂等性
            String key = RedisConst.REDIS_LOCK4J_PREFIX + ":" + configValueUtil.getApplicationName() + ":" + event.getEventId().toString();
            // 集群模式下获取锁, 获取失败说明已被其他服务处理
            lock = lockTemplate.lock(key, LOCK_TIME, 0L);
            // With acquire timeout 0L, lock4j returns null at once if the key is held, so
            // duplicate deliveries of one event id are dropped without running any callback.
            if (lock == null) {
                if (log.isDebugEnabled())  {
                    log.debug("事件在其他服务已经处理: {}", JSON.toJSONString(event));
                }
                return;
            }
        }

        // The lock is released only in the catch block. After a successful run the key stays held
        // for LOCK_TIME, so the same event id arriving again within 24 hours is skipped.
        try {
            // 获取相关信息
            if (!eventListener.isEmpty()) {
                // User and tenant context is restored only when some listener will run. Events
                // that match no listener restore nothing.
                UserInfo userInfo = null;
                // 根据token恢复用户信息
                if (event.getToken() != null) {
                    // 获取当前用户信息
                    userInfo = UserProvider.getUser(event.getToken());
                    UserProvider.setLocalLoginUser(userInfo);
                }

                // 数据保存自动设置租户id
                if (configValueUtil.isEnableLogicDelete()) {
                    // TODO 这里以事件token中的租户信息为准, 事件执行的相关操作应当根据事件的信息进行处理，而不以Redis中的信息为准, 而redis相关操作获取的是本服务的redis
                    if (!Objects.isNull(userInfo) && StringUtil.isNotEmpty(userInfo.getTenantId())) {
                        // The tenant from the token's user takes precedence. For example, a user
                        // with tenant "t1" and an event with tenant "t2" switches to "t1"; the
                        // event's tenant is used only if the user or its tenant id is missing.
                        TenantDataSourceUtil.switchTenant(userInfo.getTenantId());
                    } else {
                        // 获取当前租户信息
                        if (event.getTenantId() != null) {
                            TenantDataSourceUtil.switchTenant(event.getTenantId());
                        }
                    }
                }
            }

            // 循环处理
            for (Consumer<ProjectEvent> consumer : eventListener) {
                // Callbacks run in list order. An exception from one stops the rest and reaches
                // the catch block below.
                consumer.accept(event);
            }
        } catch (Exception e) {
            // 删除锁
            lockTemplate.releaseLock(lock);
            // Rethrowing sends the error to the publisher in synchronous mode, or to the async
            // executor's handler in async mode.
            log.error("事件处理失败: {}", event, e);
            throw e;
        }
    }
}
