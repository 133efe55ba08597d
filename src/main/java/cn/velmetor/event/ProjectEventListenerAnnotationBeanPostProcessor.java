/*
 * Registers @ProjectEventListener methods as topic callbacks while Spring creates beans. After
 * each bean is initialised, its unwrapped class is checked against the scan prefixes. The first
 * time a matching class is seen, its methods are scanned on the application init thread pool. Each
 * annotated method is validated and then added to ProjectEventHolder once per distinct channel
 * entry. Each entry gets a text, regex or SpEL matcher and a callback that reflectively calls the
 * method on that bean. The bean itself is always returned unchanged.
 */
package cn.velmetor.event;

import cn.hutool.core.util.ReflectUtil;
import cn.velmetor.config.ApplicationStartErrorCheck;
import cn.velmetor.module.ProjectEvent;
import cn.velmetor.module.ProjectEventInstance;
import cn.velmetor.util.StringUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.util.Assert;
import org.springframework.util.ReflectionUtils;

/**
 * 方法事件监听器
 */
public class ProjectEventListenerAnnotationBeanPostProcessor implements BeanPostProcessor {

    private static final Logger log = LoggerFactory.getLogger(ProjectEventListenerAnnotationBeanPostProcessor.class);

    private List<String> scanPackages;

    /**
     * Records classes already scanned. A later bean of the same class is neither scanned nor
     * registered, so callbacks stay bound to the first bean instance.
     */
    private List<Class> initedClass = new ArrayList<>();

    /**
     * Splitting on ';' lets the base string list several package prefixes. This one holds no ';',
     * so the list has exactly one element.
     */
    public ProjectEventListenerAnnotationBeanPostProcessor() {
        String basePackage = "com.klaw";
        scanPackages = Arrays.asList(basePackage.split(";"));
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        // Unwrap AOP proxies so the package test and the method scan use the user class rather
        // than the generated proxy class.
        Class<?> targetClass = AopUtils.isAopProxy(bean) ? AopUtils.getTargetClass(bean) : bean.getClass();

        // 判断是否需要扫描
        boolean isMatch = scanPackages.stream().anyMatch(s -> targetClass.getName().startsWith(s));
        // Because the name is compared with startsWith, the prefix "com.klaw" also matches a class
        // such as com.klawx.Foo.
        if (isMatch && !initedClass.contains(targetClass)) {
            initedClass.add(targetClass);
            // 异步扫描处理
            ApplicationStartErrorCheck.getApplicationInitThreadPool().execute(() -> {
                try {
                    // USER_DECLARED_METHODS drops bridge, synthetic and Object methods.
                    // getUniqueDeclaredMethods includes superclass methods but keeps one entry per
                    // overridden signature.
                    Method[] uniqueDeclaredMethods = ReflectionUtils.getUniqueDeclaredMethods(targetClass, ReflectionUtils.USER_DECLARED_METHODS);
                    for (Method method : uniqueDeclaredMethods) {
                        // Merged lookup also finds the annotation when it appears as a
                        // meta-annotation on a custom annotation.
                        ProjectEventListener listener = AnnotatedElementUtils.findMergedAnnotation(method, ProjectEventListener.class);
                        if (listener != null) {
                            String[] channel = listener.channel();
                            String[] channelPattern = listener.channelRegex();
                            String[] channelSpel = listener.channelSpel();

                            // 参数校验
                            Set<String> channelSet = Arrays.stream(channel).filter(StringUtil::isNotEmpty).collect(Collectors.toSet());
                            Set<String> channelPatternSet = Arrays.stream(channelPattern).filter(StringUtil::isNotEmpty).collect(Collectors.toSet());
                            Set<String> channelSpelSet = Arrays.stream(channelSpel).filter(StringUtil::isNotEmpty).collect(Collectors.toSet());

                            // For example, a bare @ProjectEventListener leaves all three arrays at
                            // {} and fails here.
                            if (channelSet.isEmpty() && channelPatternSet.isEmpty() && channelSpelSet.isEmpty()) {
                                throw new IllegalArgumentException(getLogText(beanName, method.getName(), "channel和channelPattern和channelSpel必须填写一个"));
                            }

                            int paramCount = method.getParameterCount();
                            if (paramCount > 1) {
                                throw new IllegalArgumentException(getLogText(beanName, method.getName(), "参数只能小于1个"));
                            }

                            // The check uses equals, so the parameter type must be exactly
                            // ProjectEventInstance; a parameter declared as ProjectEvent is
                            // rejected.
                            if (paramCount == 1 && !method.getParameterTypes()[0].equals(ProjectEventInstance.class)) {
                                throw new IllegalArgumentException(getLogText(beanName, method.getName(), "参数只能是import cn.velmetor..module.ProjectEventInstance"));
                            }

                            String topic = listener.toptic();
                            // Assert.hasLength throws IllegalArgumentException when the topic is
                            // null or "". If toptic is omitted, DEFAULT_TOPIC_NAME applies.
                            Assert.hasLength(topic, "主题不允许为空");

                            // For example, channel {"a", "b"} plus channelRegex {"x.*"} adds three
                            // separate holder entries, all invoking the same method.
                            for (String s : channelSet) {
                                ProjectEventHolder.addEventListener(topic, new ProjectEventKeyMatcher.Text(s),
                                        (event) -> this.invokeMethod(bean, method, event));
                            }

                            for (String s : channelPatternSet) {
                                ProjectEventHolder.addEventListener(topic, new ProjectEventKeyMatcher.Pattern(s),
                                        (event) -> this.invokeMethod(bean, method, event));
                            }

                            for (String s : channelSpelSet) {
                                ProjectEventHolder.addEventListener(topic, new ProjectEventKeyMatcher.Spel(s),
                                        (event) -> this.invokeMethod(bean, method, event));
                            }


                            if (log.isDebugEnabled()) {
                                log.debug(getLogText(beanName, method.getName(), "注册成功"));
                            }
                        }
                    }
                } catch (Exception e) {
                    // The failure is recorded through ApplicationStartErrorCheck before
                    // rethrowing. Otherwise the exception would be visible only to the pool
                    // thread.
                    ApplicationStartErrorCheck.setStartError();
                    throw e;
                }
            });

        }
        return bean;
    }

    private void invokeMethod(Object bean, Method method, ProjectEvent topicEvent) {
        // The event is passed as the method's argument through Hutool reflection; any exception
        // from the method propagates to the dispatcher.
        ReflectUtil.invoke(bean, method, topicEvent);
    }


    private String getLogText(String bean, String method, String text) {
        return "@ProjectEventListener注解的对象[" + bean + "]方法[" + method + "]" + text;
    }

}
