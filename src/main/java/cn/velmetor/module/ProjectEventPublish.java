/*
 * Marks an event for immediate sending; parseEvent copies any ProjectEvent into this type.
 */
package cn.velmetor.module;

/**
 * 立即发布的事件,由PublishEventUtil转交事件发送器
 */
public class ProjectEventPublish extends ProjectEvent {

    public ProjectEventPublish(Long eventId, String toptic, String channel, Object source, Integer messageModel, boolean async, boolean afterCommitTransaction) {
        super(eventId, toptic, channel, source, messageModel, async, afterCommitTransaction);
    }

    /**
     * 复制事件, token和租户id一并保留
     */
    public static ProjectEventPublish parseEvent(ProjectEvent event) {
        // Copies the seven constructor fields plus token and tenant id, so the copy carries the
        // publisher's context.
        return (ProjectEventPublish) new ProjectEventPublish(event.getEventId(), event.getToptic(), event.getChannel(), event.getSource(),
        event.getMessageModel(), event.isAsync(), event.isAfterCommitTransaction()).setToken(event.getToken()).setTenantId(event.getTenantId());
    }
}
