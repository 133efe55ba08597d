package cn.velmetor.event;

import cn.velmetor.module.ProjectEvent;

/**
 * 事件发送器
 */
public interface ProjectEventSender {

    /**
     * 发送事件
     *
     * @param event 消息事件
     */
    void send(ProjectEvent event);
}
