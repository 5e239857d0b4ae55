/*
 * Integration tests for SqlService in a running Spring context; before each test the fruit table
 * is rebuilt with apple, pear, plum and fig, priced 1 to 4. The escaping and logging switches are
 * global, so each test that changes one sets it back.
 */
package com.af.v4.system.common.jpa.service;

import static org.junit.jupiter.api.Assertions.*;

import com.af.v4.system.common.ExampleApplication;
import com.af.v4.system.common.core.exception.ServiceException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

@SpringBootTest
@ExtendWith(OutputCaptureExtension.class)
class SqlServiceTest {

    @Autowired
    private SqlService sqlService;

    @BeforeEach
    void createFruits() {
        ExampleApplication.createFruits(sqlService, "apple", "pear", "plum", "fig");
    }

    @Test
    void getSQLRendersParameters() {
        assertTrue(sqlService.getSQL("fruit_list", new JSONObject().put("min", 3)).contains("price >= 3 order"));
        // An empty parameter object still renders price >= 0, so a missing min leaves no gap in
        // the SQL.
        assertTrue(sqlService.getSQL("fruit_list", new JSONObject()).contains("price >= 0 order"));
        assertTrue(sqlService.getSQL("fruit_nested", new JSONObject().put("min", 2)).contains("price >= 2 order"));
    }

    @Test
    void unregisteredNameThrows() {
        ServiceException e = assertThrows(ServiceException.class, () -> sqlService.getSQL("nope", new JSONObject()));
        // An unknown name fails with code 400 instead of giving a null result.
        assertEquals(400, e.getCode());
    }

    @Test
    void standardTransformerEscapesQuotes() {
        JSONObject params = new JSONObject().put("name", "O'Brien").put("price", 1);
        sqlService.openStandardTransformerSupport();
        // The SQL is rendered while the switch is open, because transform reads it on each call;
        // the second render keeps the single quote as it is.
        String open = sqlService.getSQL("fruit_insert", params);
        sqlService.closeStandardTransformerSupport();
        assertTrue(open.contains("'O''Brien'"));
        assertTrue(sqlService.getSQL("fruit_insert", params).contains("'O'Brien'"));
    }

    @Test
    void queryPagesAndAll() {
        JSONArray page = sqlService.query("fruit_list", new JSONObject(), 2, 2);
        // Page 2 of size 2 gives the third and fourth rows by price, so pages here count from 1.
        assertTrue(new JSONArray("[{name: 'plum', price: 3}, {name: 'fig', price: 4}]").similar(page), page.toString());
        assertEquals(4, sqlService.query("fruit_list", new JSONObject(), 0).length());
    }

    @Test
    void querySQLRunsGivenSql() {
        JSONArray rows = sqlService.querySQL("given", "select name from example_fruit where price > 2 order by price", 1);
        assertTrue(new JSONArray("[{name: 'plum'}]").similar(rows), rows.toString());
    }

    @Test
    void queryTotalCountsAndSums() {
        // With min 2, the rows priced 2, 3 and 4 remain, so the count is 3 and the price sum is 9.
        JSONObject total = sqlService.queryTotal("fruit_list", "{data: {min: 2}, sums: ['price']}");
        assertEquals(3, total.getInt("n"));
        assertEquals(9, total.getInt("price"));
        // When sums is an object, its key names the result field: total is 1+2+3+4 = 10.
        total = sqlService.queryTotal("fruit_list", new JSONObject("{sums: {total: 'price'}}"));
        assertEquals(10, total.getInt("total"));
        assertEquals(4, sqlService.queryTotal("fruit_list", "").getInt("n"));
        assertEquals(2, sqlService.queryTotal("fruit_cheap", "{data: {max: 3}}").getInt("n"));
    }

    @Test
    void execReturnsUpdateCount() {
        assertEquals(1, sqlService.exec("fruit_insert", new JSONObject().put("name", "kiwi").put("price", 5)));
        // The update touches all five rows: the four from setup plus kiwi.
        assertEquals(5, sqlService.execSQL("raise", "update example_fruit set price = price + 1"));
    }

    @Test
    void resolveSQLPicksCurrentDatabase() {
        assertEquals("H2", sqlService.getDbTypeName());
        // The entry whose key matches the current type name, H2, is chosen; a JSON object with no
        // entry for it throws.
        assertEquals("select 1", sqlService.resolveSQL(new JSONObject("{H2: 'select 1', POSTGRESQL: 'select 2'}")));
        assertThrows(ServiceException.class, () -> sqlService.resolveSQL(new JSONObject("{MYSQL: 'select 1'}")));
    }

    @Test
    void logPrintSwitch(CapturedOutput output) {
        sqlService.disableLogPrint();
        sqlService.querySQL("quiet", "select 1");
        sqlService.enableLogPrint();
        sqlService.querySQL("loud", "select 1");
        // The checks come after both calls, since the captured output holds every line written
        // during the test.
        assertFalse(output.getOut().contains("[quiet]"));
        assertTrue(output.getOut().contains("[loud] select 1"));
    }
}
