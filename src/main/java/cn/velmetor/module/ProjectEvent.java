/*
 * Carries one application event: its payload, a unique id used to keep it from being consumed
 * twice, where and how it is published, and the token and tenant to restore when it is consumed.
 * Lombok generates the accessors, and the chained setters return the same object, which the
 * subclasses rely on when they narrow or cast those return types.
 */
package cn.velmetor.module;

import cn.velmetor.consts.ProjectEventConst;

import com.github.yitter.idgen.YitIdHelper;

import java.util.Optional;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 本地的事件
 */
@Data
@Accessors(chain = true)
public class ProjectEvent {

    /**
     * 事件源对象,一般为转换成json字符串作为消息体,如果有特殊处理需求也可以存其他对象
     */
    private Object source;

    /**
     * 事件id,用于判断事件的唯一性,防止出现重复消费事件
     */
    private Long eventId;

    /**
     * 事件发布通道的标准模型,一般用于redis或rocket中定义发布方式
     */
    private String toptic;

    /**
     * 事件发布渠道,一般用于mq的在交换机和路由模式使用,在redis中就是key值
     */
    private String channel;

    /**
     * 消息发布方式,默认为异步
     */
    private boolean async;

    /**
     * 消息发布订阅模型,1->默认模式,3->本地发布模式,此模式不使用发布订阅,只在当前实例内完成消费
     */
    private int messageModel;

    /**
     * 是否事务提交后再发布
     */
    private boolean afterCommitTransaction;

    /**
     * 用户token,用于生成一个localuser,业务中使用的用户信息大部分是从token中获取,event转换localevent时要用的,防止localevent执行
     * 业务时找不到登录人信息了
     */
    private String token;

    /**
     * 租户id,用于生成使用该租户数据源进行执行
     */
    private String tenantId;


    /**
     * Leaves every field at its Java default: eventId and toptic are null, messageModel is 0 and
     * async is false.
     */
    public ProjectEvent() {
    }

    /**
     * Gets a generated eventId, the default topic and the clustering model, publishes
     * asynchronously and does not wait for a commit.
     */
    public ProjectEvent(String toptic, String channel, Object source) {
        this(null, toptic, channel, source, null, true, false);
    }

    public ProjectEvent(Long eventId, String toptic, String channel, Object source, Integer messageModel, boolean async, boolean afterCommitTransaction) {
        this.source = source;
        // Only a null id is replaced, so a copied event keeps the id it already had.
        this.eventId = Optional.ofNullable(eventId).orElseGet(YitIdHelper::nextId);
        this.toptic = Optional.ofNullable(toptic).orElse(ProjectEventConst.DEFAULT_TOPIC_NAME);
        this.messageModel = Optional.ofNullable(messageModel).orElse(ProjectEventConst.EVENT_PUBLISH_MODEL_CLUSTERING);
        this.channel = channel;
        this.async = async;
        this.afterCommitTransaction = afterCommitTransaction;
    }
}
