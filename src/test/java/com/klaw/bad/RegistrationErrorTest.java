/*
 * Checks that each kind of invalid @ProjectEventListener makes SpringApplication.run throw
 * IllegalStateException whose cause carries the matching message. It then checks that the failure
 * flag does not leak: a plain application started afterwards in the same JVM still starts.
 */
package com.klaw.bad;

import cn.velmetor.event.ProjectEventListener;
import cn.velmetor.module.ProjectEventInstance;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RegistrationErrorTest {

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class App {
    }

    static class NoChannel {
        /**
         * Both channels and the regex are blank, so the listener has no rule at all.
         */
        @ProjectEventListener(channel = {"", ""}, channelRegex = "")
        public void on() {
        }
    }

    static class TwoParameters {
        @ProjectEventListener(channel = "a")
        public void on(ProjectEventInstance first, ProjectEventInstance second) {
        }
    }

    static class OtherParameter {
        @ProjectEventListener(channel = "a")
        public void on(String event) {
        }
    }

    static class EmptyTopic {
        @ProjectEventListener(toptic = "", channel = "a")
        public void on() {
        }
    }

    @Test
    void invalidListenersFailTheStartAndTheNextStartIsNotFailed() {
        // Map.of iteration order is not fixed, so no case may depend on another; each case starts
        // a fresh context.
        Map.of(NoChannel.class, "channel和channelPattern和channelSpel必须填写一个", TwoParameters.class, "参数只能小于1个",
                OtherParameter.class, "参数只能是", EmptyTopic.class, "主题不允许为空").forEach((bean, message) -> {
            // The broken bean class is added as an extra primary source, so each run registers
            // only that one listener.
            IllegalStateException e = assertThrows(IllegalStateException.class, () -> new SpringApplication(App.class, bean).run());
            // The cause is the failure passed on by ApplicationStartErrorCheck; the message is
            // also shown if the check fails.
            assertTrue(e.getCause().getMessage().contains(message), e.getCause().getMessage());
        });
        // This would throw if the flag from the failed runs were still set; closing the context
        // keeps it from lingering.
        new SpringApplication(App.class).run().close();
    }
}
