/*
 * Sets the current thread's tenant datasource id in TenantHolder; passing null clears it.
 */
package cn.velmetor.database.util;

import cn.velmetor.util.TenantHolder;

/**
 * 租户数据源切换
 */
public class TenantDataSourceUtil {

    /**
     * 切换当前线程到指定租户
     *
     * @param tenantId 租户id
     */
    public static void switchTenant(String tenantId) {
        TenantHolder.setDatasourceId(tenantId);
    }
}
