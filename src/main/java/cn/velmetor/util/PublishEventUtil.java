/*
 * Routes project events through Spring's event bus in two hops. The static publish methods wrap a
 * builder as either a transactional or a plain publish event and hand it to the stored
 * ApplicationEventPublisher. This bean's listeners then receive it, the transactional kind only
 * after the Spring or dynamic-datasource transaction commits, fill in the token and tenant, and
 * either republish it in-process as a ProjectEventInstance or pass it to the ProjectEventSender.
 * The publisher and sender live in static fields set when Spring creates and initializes this
 * bean, so the static methods work only after that.
 */
package cn.velmetor.util;

import cn.velmetor.base.UserInfo;
import cn.velmetor.consts.ProjectEventConst;
import cn.velmetor.event.ProjectEventSender;
import cn.velmetor.module.ProjectEvent;
import cn.velmetor.module.ProjectEventBuilder;
import cn.velmetor.module.ProjectEventInstance;
import cn.velmetor.module.ProjectEventPublish;
import cn.velmetor.module.ProjectEventPublishTransaction;

import com.baomidou.dynamic.datasource.annotation.DsTxEventListener;
import com.baomidou.dynamic.datasource.tx.TransactionContext;

import java.util.Objects;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.context.event.EventListener;
import org.springframework.transaction.event.TransactionalEventListener;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * 发布事件工具,该工具类配置作用:
 * 1 接收事件,统一进行方式处理
 * 2 将事件转录实例,使用默认publisher进行处理
 */
public class PublishEventUtil implements ApplicationEventPublisherAware {

    /**
     * 实际使用的消息发布工具类
     */
    private static ApplicationEventPublisher publisher;

    /**
     * 事件发送器
     */
    private static ProjectEventSender eventSender = null;

    /**
     * Writes the static field, so the most recently constructed instance decides the sender used
     * by every call.
     */
    public PublishEventUtil(ProjectEventSender eventSender) {
        PublishEventUtil.eventSender = eventSender;
    }

    /**
     * 根据是否事务提交后发布消息,选择事务事件或普通事件进行发布<br>
     * 事务事件在事务提交后才处理,如需发布回滚事件,不要使用此工具<br>
     *
     * @param eventBuilder 待发布的事件
     */
    public static void publish(ProjectEventBuilder eventBuilder) {
        ProjectEvent newEvent = null;
        // Both parts must hold: afterCommitTransaction is set and a transaction is open, either a
        // Spring one or a dynamic-datasource one with a non-empty XID; with the flag set but no
        // transaction open, the event is published as a plain event and handled at once.
        if (eventBuilder.isAfterCommitTransaction() &&
                // 是否有spring事务正在发生
                (TransactionSynchronizationManager.isActualTransactionActive() ||
                // 是否有多数据源本地事务正在发生
                StringUtils.hasText(TransactionContext.getXID()))) {
            newEvent = ProjectEventPublishTransaction.parseEvent(eventBuilder);
        }
        if (newEvent == null) {
            newEvent = ProjectEventPublish.parseEvent(eventBuilder);
        }
        // 交由spring事件发布器发布
        getPublisher().publishEvent(newEvent);
    }

    /**
     * 在当前服务下进行事件消费,不会统一到mq进行消息发送<br>
     *
     * @param eventBuilder 待发布的事件
     */
    public static void publishLocalEvent(ProjectEventBuilder eventBuilder) {
        // Changes the caller's builder, and the afterCommitTransaction flag still applies because
        // the event goes through publish.
        eventBuilder.setMessageModel(ProjectEventConst.EVENT_PUBLISH_MODEL_LOCAL);
        publish(eventBuilder);
    }


    @EventListener
    public void onPublishEvent(ProjectEventPublish event) {
        processPublishEvent(event);
    }

    /**
     * Runs after the Spring transaction commits.
     */
    @TransactionalEventListener
    public void onPublishTransactionEvent(ProjectEventPublishTransaction event) {
        processPublishEvent(event);
    }

    /**
     * Runs after the dynamic-datasource transaction commits.
     */
    @DsTxEventListener
    public void onPublishDsTransactionEvent(ProjectEventPublishTransaction event) {
        processPublishEvent(event);
    }

    /**
     * 填充token和租户id后,本地事件交由publisher发布,其他事件交由事件发送器发送
     *
     * @param event 待处理的事件
     */
    private void processPublishEvent(ProjectEvent event) {
        // Fails with IllegalArgumentException when no sender was given, even for local events that
        // would not use it.
        Assert.notNull(eventSender, "当前发布渠道未配置");
        // 填充token
        if (event.getToken() == null) {
            String token = UserProvider.getToken();
            if (token == null) {
                UserInfo userInfo = UserProvider.getLocalLoginUser();
                if (userInfo != null) {
                    token = userInfo.getToken();
                }
            }
            event.setToken(token);
        }
        // 填充租户id
        if (event.getTenantId() == null) {
            event.setTenantId(TenantHolder.getDatasourceId());
        }
        // 是本地事件还是通过发送器发布事件
        if (Objects.equals(event.getMessageModel(), ProjectEventConst.EVENT_PUBLISH_MODEL_LOCAL)) {
            // ProjectEventInstance is not one of the types these listeners accept, so this
            // republish does not come back here.
            getPublisher().publishEvent(ProjectEventInstance.parseEvent(event));
        } else {
            eventSender.send(event);
        }
    }


    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        publisher = applicationEventPublisher;
    }

    public static ApplicationEventPublisher getPublisher() {
        return publisher;
    }
}
