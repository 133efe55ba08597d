/*
 * Keeps a static registry, by topic, of listeners that each pair a channel matcher with a handler;
 * registration appends, and lookup filters a topic's listeners by whether they match the event.
 */
package cn.velmetor.event;

import cn.velmetor.module.ProjectEvent;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * 事件监听器注册表, 按主题保存监听器
 */
public class ProjectEventHolder {

    /**
     * The lists are copy-on-write, so a lookup can iterate while another thread registers;
     * registering the same listener twice adds it twice.
     */
    private static final Map<String, List<Listener>> LISTENERS = new ConcurrentHashMap<>();

    /**
     * 注册监听器
     *
     * @param topic    主题
     * @param matcher  channel 匹配规则
     * @param consumer 事件处理
     */
    public static void addEventListener(String topic, ProjectEventKeyMatcher matcher, Consumer<ProjectEvent> consumer) {
        LISTENERS.computeIfAbsent(topic, k -> new CopyOnWriteArrayList<>()).add(new Listener(matcher, consumer));
    }

    /**
     * 获取主题下匹配事件的监听器, 没有时返回空列表
     */
    public static List<Consumer<ProjectEvent>> getEventListener(String topic, ProjectEvent event) {
        // An unknown topic gives an empty list; the result keeps registration order.
        return LISTENERS.getOrDefault(topic, List.of()).stream()
                .filter(listener -> listener.matcher().matches(event))
                .map(Listener::consumer)
                .collect(Collectors.toList());
    }

    private record Listener(ProjectEventKeyMatcher matcher, Consumer<ProjectEvent> consumer) {
    }
}
