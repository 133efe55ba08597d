/*
 * Subclass of the event whose overridden setters are narrowed to return the builder, so a chain
 * such as new ProjectEventBuilder(channel, payload).setAsync(false) keeps the type that
 * PublishEventUtil.publish accepts. The casts hold because the inherited chained setters return
 * this same object.
 */
package cn.velmetor.module;

/**
 * 事件的链式构建器
 */
public class ProjectEventBuilder extends ProjectEvent {

    /**
     * Passes a null topic, which the base constructor replaces with the default topic.
     */
    public ProjectEventBuilder(String channel, Object source) {
        super(null, channel, source);
    }

    public ProjectEventBuilder(String toptic, String channel, Object source) {
        super(toptic, channel, source);
    }

    public ProjectEventBuilder(Long eventId, String toptic, String channel, Object source, Integer messageModel, boolean async, boolean afterCommitTransaction) {
        super(eventId, toptic, channel, source, messageModel, async, afterCommitTransaction);
    }

    /**
     * Setters not overridden here, for topic, channel, token and tenant, still return
     * ProjectEvent, so call them last in a chain or on their own.
     */
    @Override
    public ProjectEventBuilder setSource(Object source) {
        return (ProjectEventBuilder) super.setSource(source);
    }

    @Override
    public ProjectEventBuilder setEventId(Long eventId) {
        return (ProjectEventBuilder) super.setEventId(eventId);
    }

    @Override
    public ProjectEventBuilder setAsync(boolean async) {
        return (ProjectEventBuilder) super.setAsync(async);
    }

    @Override
    public ProjectEventBuilder setMessageModel(int messageModel) {
        return (ProjectEventBuilder) super.setMessageModel(messageModel);
    }

    @Override
    public ProjectEventBuilder setAfterCommitTransaction(boolean afterCommitTransaction) {
        return (ProjectEventBuilder) super.setAfterCommitTransaction(afterCommitTransaction);
    }
}
