/*
 * Runs the example: each non-option argument of the form channel=payload is published as an event.
 * The runner then sleeps so that the asynchronously handled events can print before the context
 * closes. Listeners print events on order and on ship-N channels.
 */
package com.klaw.example;

import cn.velmetor.event.ProjectEventListener;
import cn.velmetor.module.ProjectEventBuilder;
import cn.velmetor.module.ProjectEventInstance;
import cn.velmetor.util.PublishEventUtil;

import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.stereotype.Component;

/**
 * The README's example: publishes one event per argument channel=payload and prints what its
 * listeners receive.
 */
@SpringBootApplication
public class ExampleApplication implements CommandLineRunner {

    public static void main(String[] args) {
        // Closing after run returns ends the application once the runner's wait is over.
        SpringApplication.run(ExampleApplication.class, args).close();
    }

    @Override
    public void run(String... args) throws Exception {
        for (String arg : args) {
            // The limit 2 splits only at the first =, so a=b=c gives channel a and payload b=c; an
            // argument without = gives one part and is skipped.
            String[] pair = arg.split("=", 2);
            // Spring options such as --server.port=8081 also contain = and must not become events.
            if (!arg.startsWith("--") && pair.length == 2) {
                // The two-argument builder takes the channel first and the payload as source.
                PublishEventUtil.publish(new ProjectEventBuilder(pair[0], pair[1]));
                System.out.println("published " + pair[1] + " on channel " + pair[0]);
            }
        }
        // events come back from Redis and are handled asynchronously
        Thread.sleep(2000);
    }

    @Component
    public static class Listeners {

        @ProjectEventListener(channel = "order")
        public void onOrder(ProjectEventInstance event) {
            // Runs on the executor after the event returns from Redis, which is why the runner
            // waits.
            System.out.println("order listener received " + event.getSource() + " on channel " + event.getChannel());
        }

        @ProjectEventListener(channelRegex = "ship-\\d+")
        public void onShip(ProjectEventInstance event) {
            System.out.println("ship listener received " + event.getSource() + " on channel " + event.getChannel());
        }
    }
}
