/*
 * Marks an event that is sent only after the current transaction commits; parseEvent copies any
 * ProjectEvent into this type.
 */
package cn.velmetor.module;

/**
 * 事务提交后发布的事件,由PublishEventUtil在事务提交后转交事件发送器
 */
public class ProjectEventPublishTransaction extends ProjectEvent {

    public ProjectEventPublishTransaction(Long eventId, String toptic, String channel, Object source, Integer messageModel, boolean async, boolean afterCommitTransaction) {
        super(eventId, toptic, channel, source, messageModel, async, afterCommitTransaction);
    }

    /**
     * 复制事件, token和租户id一并保留
     */
    public static ProjectEventPublishTransaction parseEvent(ProjectEvent event) {
        // This is the same copy as ProjectEventPublish.parseEvent, including token and tenant id;
        // only the resulting type differs.
        return (ProjectEventPublishTransaction) new ProjectEventPublishTransaction(event.getEventId(), event.getToptic(), event.getChannel(), event.getSource(),
        event.getMessageModel(), event.isAsync(), event.isAfterCommitTransaction()).setToken(event.getToken()).setTenantId(event.getTenantId());
    }
}
