/*
 * Holds two process-wide volatile switches: whether transform doubles single quotes in string
 * values, and whether SqlAction logs statements. Escaping starts off and logging starts on, and a
 * change affects every thread.
 */
package com.af.v4.system.common.jpa.utils;

/**
 * SQL运行时支持：插入值的标准转义与SQL日志开关
 */
public class SQLRuntimeSupport {

    private static volatile boolean standardTransformer = false;
    private static volatile boolean logPrint = true;

    /**
     * 开启插入值的标准转义
     */
    public static void openStandardTransformer() {
        standardTransformer = true;
    }

    /**
     * 关闭插入值的标准转义
     */
    public static void closeStandardTransformer() {
        standardTransformer = false;
    }

    /**
     * 标准转义开启时，字符串中的单引号加倍
     */
    public static Object transform(Object value) {
        // Non-string values pass through unchanged; for example, O'Brien becomes O''Brien only
        // while escaping is on.
        return standardTransformer && value instanceof String str ? str.replace("'", "''") : value;
    }

    /**
     * 禁止打印SQL日志
     */
    public static void disableLogPrint() {
        logPrint = false;
    }

    /**
     * 开启打印SQL日志
     */
    public static void enableLogPrint() {
        logPrint = true;
    }

    /**
     * 是否打印SQL日志
     */
    public static boolean isLogPrint() {
        return logPrint;
    }
}
