/*
 * Lets startup work run on a shared daemon thread pool and turns a recorded failure into a failed
 * start. Callers submit through getApplicationInitThreadPool, which keeps each task's Future in a
 * static queue; code that detects a failure calls setStartError. When ApplicationStartedEvent
 * arrives, onApplicationEvent waits for every queued task and then throws if the flag is set,
 * using the last task failure as the cause.
 */
package cn.velmetor.config;

import cn.hutool.core.thread.ThreadUtil;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.context.ApplicationListener;

/**
 * 启动检查: 应用启动后等待已提交的初始化任务(监听器注册), 有任务失败时应用启动失败
 */
public class ApplicationStartErrorCheck implements ApplicationListener<ApplicationStartedEvent> {

    /**
     * 应用初始化线程池, 守护线程, 多个应用共用
     */
    private static final ExecutorService APPLICATION_INIT_THREAD_POOL = Executors.newCachedThreadPool(ThreadUtil.newNamedThreadFactory("event-init-", true));

    /**
     * 已提交且未检查的初始化任务
     */
    private static final Queue<Future<?>> INIT_TASKS = new ConcurrentLinkedQueue<>();

    /**
     * Set by setStartError and read-and-cleared in onApplicationEvent; being static, it is seen by
     * every application context in the JVM.
     */
    private static final AtomicBoolean START_ERROR = new AtomicBoolean();

    public static Executor getApplicationInitThreadPool() {
        // Each submitted Runnable starts at once on a pooled daemon thread, and its Future is
        // queued so the start check can wait for it.
        return task -> INIT_TASKS.add(APPLICATION_INIT_THREAD_POOL.submit(task));
    }

    public static void setStartError() {
        START_ERROR.set(true);
    }

    @Override
    public void onApplicationEvent(ApplicationStartedEvent event) {
        Throwable cause = null;
        // Polls until the queue is empty, so tasks queued during the wait are awaited too, and
        // each Future is checked only once.
        for (Future<?> task; (task = INIT_TASKS.poll()) != null; ) {
            try {
                task.get();
            } catch (InterruptedException | ExecutionException e) {
                // Keeps only the last failure, and an ExecutionException is unwrapped to what the
                // task threw. A task failure alone does not fail the start; only the flag does.
                cause = e instanceof ExecutionException ? e.getCause() : e;
            }
        }
        // 检查后复位, 下一个应用重新判断
        if (START_ERROR.getAndSet(false)) {
            // The cause stays null when every awaited task finished normally.
            throw new IllegalStateException("事件监听器注册失败, 应用启动失败", cause);
        }
    }
}
