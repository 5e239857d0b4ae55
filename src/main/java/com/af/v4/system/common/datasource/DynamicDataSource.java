/*
 * Spring component that reads the database product name from the injected DataSource's metadata
 * when it is constructed, and stores the matching DatabaseDriver in a static field, so getDbType
 * returns null until this bean has been created.
 */
package com.af.v4.system.common.datasource;

import java.sql.DatabaseMetaData;

import javax.sql.DataSource;

import org.springframework.boot.jdbc.DatabaseDriver;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.jdbc.support.MetaDataAccessException;
import org.springframework.stereotype.Component;

/**
 * 数据源，创建时识别数据库类型
 */
@Component
public class DynamicDataSource {

    /**
     * Volatile so that other threads see the value written by the constructor; each new instance
     * overwrites it.
     */
    private static volatile DatabaseDriver dbType;

    public DynamicDataSource(DataSource dataSource) throws MetaDataAccessException {
        dbType = DatabaseDriver.fromProductName(
                JdbcUtils.extractDatabaseMetaData(dataSource, DatabaseMetaData::getDatabaseProductName));
    }

    /**
     * 获取当前数据源类型
     */
    public static DatabaseDriver getDbType() {
        return dbType;
    }
}
