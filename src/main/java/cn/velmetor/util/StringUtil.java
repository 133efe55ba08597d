package cn.velmetor.util;

import cn.hutool.core.util.StrUtil;

/**
 * 字符串工具
 */
public class StringUtil extends StrUtil {
}
