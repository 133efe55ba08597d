/*
 * Copy of an event with the same fields, given a separate type so listeners can tell an event
 * being consumed inside this instance from one being published. The listeners in PublishEventUtil
 * do not accept this type, so publishing it from there does not loop back.
 */
package cn.velmetor.module;

/**
 * 本地执行时转换为此事件,字段与发布事件相同,单独定义出来主要是配合监听器区分场景
 */
public class ProjectEventInstance extends ProjectEvent {
    public ProjectEventInstance() {
    }

    public ProjectEventInstance(String toptic, String channel, Object source) {
        super(toptic, channel,source);
    }

    public ProjectEventInstance(Long eventId, String toptic, String channel, Object source, Integer messageModel, boolean async, boolean afterCommitTransaction) {
        super(eventId, toptic, channel, source, messageModel, async, afterCommitTransaction);
    }

    /**
     * The constructor fields are copied, so the eventId is kept. Token and tenantId are carried
     * over too.
     */
    public static ProjectEventInstance parseEvent(ProjectEvent event) {
        // The cast is needed because the chained setters are declared to return ProjectEvent,
        // while the object is still the new instance.
        return (ProjectEventInstance) new ProjectEventInstance(event.getEventId(), event.getToptic(), event.getChannel(), event.getSource(),
        event.getMessageModel(), event.isAsync(), event.isAfterCommitTransaction()).setToken(event.getToken()).setTenantId(event.getTenantId());
    }
}
