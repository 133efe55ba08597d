package cn.velmetor.config;

import lombok.Data;

import org.springframework.beans.factory.annotation.Value;

/**
 * 配置值
 */
@Data
public class ConfigValueUtil {

    /**
     * 应用名称
     */
    @Value("${spring.application.name:}")
    private String applicationName;

    /**
     * 是否切换到事件用户的租户, 默认关闭
     */
    @Value("${config.enable-logic-delete:false}")
    private boolean enableLogicDelete;
}
