package cn.velmetor.event;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import static cn.velmetor.consts.ProjectEventConst.DEFAULT_TOPIC_NAME;

/**
 * 系统自定义消息监听新方法
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
public @interface ProjectEventListener {

    /**
     * 订阅指定主题的额事件
     *
     * @return
     */
    String toptic() default DEFAULT_TOPIC_NAME;

    /**
     * 指定channel 可多个
     *
     * @return
     */
    String[] channel() default {};

    /**
     * channel 正则
     *
     * @return
     */
    String[] channelRegex() default {};

    /**
     * 使用SPEL表达式
     *
     * @return
     */
    String[] channelSpel() default {};
}
