/*
 * Holds one tenant datasource id per thread; a pooled thread keeps its last value until someone
 * sets it again.
 */
package cn.velmetor.util;

/**
 * 当前线程的租户数据源id
 */
public class TenantHolder {

    private static final ThreadLocal<String> DATASOURCE_ID = new ThreadLocal<>();

    public static String getDatasourceId() {
        return DATASOURCE_ID.get();
    }

    public static void setDatasourceId(String datasourceId) {
        DATASOURCE_ID.set(datasourceId);
    }
}
