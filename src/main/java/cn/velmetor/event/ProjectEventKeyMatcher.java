/*
 * Decides whether a listener accepts an event: by equal channel, by a regex over the whole
 * channel, or by a SpEL expression evaluated with the event as root.
 */
package cn.velmetor.event;

import cn.velmetor.module.ProjectEvent;

import org.springframework.expression.Expression;
import org.springframework.expression.spel.standard.SpelExpressionParser;

/**
 * 事件channel匹配规则
 */
public interface ProjectEventKeyMatcher {

    boolean matches(ProjectEvent event);

    /**
     * channel 完全相同
     */
    class Text implements ProjectEventKeyMatcher {

        private final String channel;

        public Text(String channel) {
            this.channel = channel;
        }

        @Override
        public boolean matches(ProjectEvent event) {
            // Gives false when the event has no channel; the channel given here must not be null.
            return channel.equals(event.getChannel());
        }
    }

    /**
     * channel 整体匹配正则
     */
    class Pattern implements ProjectEventKeyMatcher {

        private final java.util.regex.Pattern pattern;

        public Pattern(String regex) {
            // Compiled once; an invalid regex throws PatternSyntaxException when the listener is
            // built.
            this.pattern = java.util.regex.Pattern.compile(regex);
        }

        @Override
        public boolean matches(ProjectEvent event) {
            // matches() needs the whole channel: ship-\\d+ accepts ship-12 but not ship-12x.
            return event.getChannel() != null && pattern.matcher(event.getChannel()).matches();
        }
    }

    /**
     * SPEL表达式, 以事件为根对象, 结果为true时匹配
     */
    class Spel implements ProjectEventKeyMatcher {

        private final Expression expression;

        public Spel(String spel) {
            // Parsed once, so a syntax error shows up when the listener is built, not when an
            // event arrives.
            this.expression = new SpelExpressionParser().parseExpression(spel);
        }

        @Override
        public boolean matches(ProjectEvent event) {
            // A false or null result is no match; evaluation errors, such as channel.startsWith on
            // a null channel, are thrown to the caller.
            return Boolean.TRUE.equals(expression.getValue(event, Boolean.class));
        }
    }
}
