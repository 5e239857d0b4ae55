/*
 * Runs raw SQL through JdbcTemplate and turns the result rows into a JSONArray of JSONObjects
 * keyed by column label; updates return the affected row count. Paging happens on the client: read
 * steps the ResultSet past skip rows, then collects up to max rows. Each statement is logged with
 * its name only while SQLRuntimeSupport's log switch is on.
 */
package com.af.v4.system.common.jpa.action;

import com.af.v4.system.common.jpa.utils.SQLRuntimeSupport;

import java.sql.ResultSetMetaData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * SQL执行
 */
@Component
public class SqlAction {

    private static final Logger LOGGER = LoggerFactory.getLogger(SqlAction.class);
    private final JdbcTemplate jdbcTemplate;

    public SqlAction(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * 查询全部数据
     */
    public JSONArray queryAll(String name, String sql) {
        return read(name, sql, 0, Integer.MAX_VALUE);
    }

    /**
     * 分页查询
     *
     * @param pageNo   页号，从0开始
     * @param pageSize 每页条数
     */
    public JSONArray query(String name, String sql, Integer pageNo, Integer pageSize) {
        // The cast to long before multiplying keeps a large page number times page size from
        // overflowing int; for example, page 2 of size 2 skips 4 rows.
        return read(name, sql, (long) pageNo * pageSize, pageSize);
    }

    /**
     * 查询前1000条数据
     */
    public JSONArray query(String name, String sql) {
        return query(name, sql, 0, 1000);
    }

    /**
     * 执行SQL
     *
     * @return 影响行数
     */
    public Integer exec(String name, String sql) {
        log(name, sql);
        return jdbcTemplate.update(sql);
    }

    private JSONArray read(String name, String sql, long skip, int max) {
        log(name, sql);
        return jdbcTemplate.query(sql, rs -> {
            JSONArray rows = new JSONArray();
            ResultSetMetaData meta = rs.getMetaData();
            // Rows before the page are still fetched and thrown away; if the result ends early,
            // the loop stops and the page comes back empty.
            for (long i = 0; i < skip && rs.next(); i++) {
                // 跳过前面各页的行
            }
            while (rows.length() < max && rs.next()) {
                JSONObject row = new JSONObject();
                // JDBC column indexes start at 1.
                for (int c = 1; c <= meta.getColumnCount(); c++) {
                    row.put(meta.getColumnLabel(c), rs.getObject(c));
                }
                rows.put(row);
            }
            return rows;
        });
    }

    private void log(String name, String sql) {
        if (SQLRuntimeSupport.isLogPrint()) {
            LOGGER.info("[{}] {}", name, sql);
        }
    }
}
