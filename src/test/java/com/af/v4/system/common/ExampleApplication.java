/*
 * Boots the application, rebuilds an example table with three fruits, then prints a page of
 * fruit_list and a total that sums price. The tests also call createFruits to reset the table
 * before each one.
 */
package com.af.v4.system.common;

import com.af.v4.system.common.jpa.service.SqlService;

import org.json.JSONObject;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 示例应用：建表、插入数据、分页查询与汇总
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SqlService sqlService = SpringApplication.run(ExampleApplication.class, args).getBean(SqlService.class);
        createFruits(sqlService, "apple", "pear", "plum");
        System.out.println(sqlService.query("fruit_list", new JSONObject(), 1, 10));
        System.out.println(sqlService.queryTotal("fruit_list", "{\"sums\": [\"price\"]}"));
    }

    /**
     * 重建示例表，按顺序插入水果，价格依次为1、2、3…
     */
    public static void createFruits(SqlService sqlService, String... names) {
        // Dropping the table first means every run starts from an empty table, which the tests
        // rely on for exact counts.
        sqlService.execSQL("drop", "drop table if exists example_fruit");
        sqlService.execSQL("create", "create table example_fruit (name varchar(20), price int)");
        for (int i = 0; i < names.length; i++) {
            sqlService.exec("fruit_insert", new JSONObject().put("name", names[i]).put("price", i + 1));
        }
    }
}
