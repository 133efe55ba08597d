package cn.velmetor.constant;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * 全局常量
 */
public class GlobalConst {

    // 默认字符集
    public static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;
}
