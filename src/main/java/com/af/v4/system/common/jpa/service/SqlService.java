/*
 * Runs named SQL templates: a registered name is resolved to a SQL resource, its text is evaluated
 * as an expression against the caller's parameters, and the resulting statement is handed to
 * SqlAction to query or execute. Paging helpers turn 1-based page numbers into the zero-based form
 * SqlAction takes, or fetch every row when the page size is zero or less. Totals are built by
 * wrapping the rendered query in a count and optional sums. Being a Spring @Transactional bean
 * with rollbackFor Exception, each public call runs in a transaction that also rolls back on
 * checked exceptions.
 */
package com.af.v4.system.common.jpa.service;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.core.utils.StringUtils;
import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.expression.Expression;
import com.af.v4.system.common.jpa.action.SqlAction;
import com.af.v4.system.common.jpa.utils.SQLRuntimeSupport;
import com.af.v4.system.common.resource.core.ResourceIndexer;
import com.af.v4.system.common.resource.enums.ResourceType;
import com.af.v4.system.common.resource.mapper.SqlMapper;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Sql脚本服务类
 *
 */
@Service
@Transactional(rollbackFor = Exception.class)
public class SqlService {

    private static final Logger LOGGER = LoggerFactory.getLogger(SqlService.class);
    /**
     * Looks up registered SQL resources by name; both collaborators are supplied once through the
     * constructor and never reassigned.
     */
    private final SqlMapper sqlMapper;
    private final SqlAction sqlAction;

    public SqlService(SqlMapper sqlMapper, SqlAction sqlAction) {
        this.sqlMapper = sqlMapper;
        this.sqlAction = sqlAction;
    }

    /**
     * 获取SQl
     *
     * @param name       SQL名称
     * @param jsonParams 参数{@code JSONObject}格式，
     *                   值为各变量定义，最值会传递到SQL的
     *                   TL表达式中
     * @return 解析后的SQL语句
     */
    public String getSQL(String name, JSONObject jsonParams) {
        return getSQLByFile(name, jsonParams);
    }

    /**
     * 基于约定，查询总数使用此方法，而非手写SQL
     *
     * @param name       SQL名称
     * @param jsonParams 参数{@code JSONObject}格式，
     *                   值为各变量定义，其中{@code data}
     *                   值为SQL中变量，{@code sums}值为
     *                   参与统计求和字段
     * @return 结果JSONObject，有n值，即总数
     */
    public JSONObject queryTotal(String name, JSONObject jsonParams) {
        // Only the nested data object feeds the template, so top-level keys other than data and
        // sums are ignored.
        JSONObject data;
        Object sums=null;
        if (jsonParams.has("data")) {
            data=jsonParams.getJSONObject("data");
        } else {
            data = new JSONObject();
        }
        if (jsonParams.has("sums")) {
            sums= jsonParams.get("sums");
        }
        String sql = getSQLByFile(name, data);
        // The rendered query is never run directly; only the wrapped count/sum query is sent, and
        // its single row is returned.
        sql = filterOutOrderBy(sql,sums);
        JSONArray arr = sqlAction.query(name, sql);
        return arr.getJSONObject(0);

    }

    /**
     * 基于约定，查询总数使用此方法，而非手写SQL
     *
     * @param name       查询名称
     * @param paramsJson 参数{@code JSONObject}字符串格式，
     *                   值为各变量定义，其中{@code data}
     *                   值为SQL中变量，{@code sums}值为
     *                   参与统计求和字段
     * @return 结果JSONObject，有n值，即总数
     */
    public JSONObject queryTotal(String name, String paramsJson) {
        JSONObject jsonParams;
        // A null or empty string becomes an empty object, giving a total with no template
        // variables and no sums.
        if (StringUtils.isEmpty(paramsJson)) {
            jsonParams = new JSONObject();
        } else {
            jsonParams = new JSONObject(paramsJson);
        }
        return queryTotal(name, jsonParams);
    }

    /**
     * 基于约定，查询各类SQL请用此方法，而非手写SQL
     *
     * @param name     SQL名称
     * @param json     参数{@code JSONObject}格式，
     *                 值为各变量定义，最值会传递到SQL的
     *                 TL表达式中
     * @param pageNo   要查询第几页数据
     * @param pageSize 分页条件下每页最大读取<strong>条数</strong>,
     *                 小于等于0时查询全部数据
     * @return 结果JSONArray
     */
    public JSONArray query(String name, JSONObject json, Integer pageNo, Integer pageSize) {
        String sql = getSQLByFile(name, json);
        // Zero or negative sizes bypass paging entirely, so pageNo is not read in that case.
        if (pageSize<= 0) {
            return sqlAction.queryAll(name, sql);
        }
        // Callers count pages from 1 while SqlAction takes a zero-based index, so page 1 with size
        // 20 is passed as index 0, size 20.
        return sqlAction.query(name, sql, pageNo - 1, pageSize);
    }

    /**
     * 基于约定，查询各类SQL请用此方法，而非手写SQL
     *
     * @param name     SQL名称
     * @param json     参数{@code JSONObject}格式，
     *                 值为各变量定义，最值会传递到SQL的
     *                 TL表达式中
     * @param pageSize 分页条件下每页最大读取<strong>条数</strong>,
     *                 小于等于0时查询全部数据
     * @return 结果JSONArray
     */
    public JSONArray query(String name, JSONObject json, Integer pageSize) {
        return query(name, json, 1, pageSize);
    }

    /**
     * 基于约定，查询各类SQL请用此方法，而非手写SQL
     * 查询第1页，每页最多1000条
     *
     * @param name SQL名称
     * @param json 参数{@code JSONObject}格式，
     *             值为各变量定义，最值会传递到SQL的
     *             TL表达式中
     * @return 结果JSONArray
     */
    public JSONArray query(String name, JSONObject json) {
        // With this overload at most 1000 rows come back; a caller needing every row must pass a
        // page size of zero or less to the three-argument form.
        return query(name, json, 1, 1000);
    }


    /**
     * 基于约定，查询各类SQL请用此方法，而非手写SQL
     *
     * @param name SQL名称
     * @param sql  参数解析后的SQL
     * @return 结果JSONArray
     */
    public JSONArray querySQL(String name, String sql) {
        return querySQL(name, sql, 1, 1000);
    }

    /**
     * 基于约定，查询各类SQL请用此方法，而非手写SQL
     *
     * @param name     SQL名称
     * @param sql      参数解析后的SQL
     * @param pageSize 分页条件下每页最大读取<strong>条数</strong>
     * @return 结果JSONArray
     */
    public JSONArray querySQL(String name, String sql, Integer pageSize) {
        return querySQL(name, sql, 1, pageSize);

    }

    /**
     * 基于约定，查询各类SQL请用此方法，而非手写SQL
     *
     * @param name     SQL名称
     * @param sql      参数解析后的SQL
     * @param pageNo   要查询第几页数据
     * @param pageSize 分页条件下每页最大读取<strong>条数</strong>
     * @return 结果JSONArray
     */
    public JSONArray querySQL(String name, String sql, Integer pageNo, Integer pageSize) {
        // Same paging rule as the template query, but the SQL is used as given with no lookup or
        // expression evaluation.
        if (pageSize<= 0) {
            return sqlAction.queryAll(name, sql);
        }
        return sqlAction.query(name, sql, pageNo - 1, pageSize);
    }

    /**
     * 基于约定，执行各类SQL请用此方法，而非手写SQL
     *
     * @param name SQL名称
     * @param json 参数{@code JSONObject}格式，
     *             值为各变量定义，最值会传递到SQL的
     *             TL表达式中
     * @return 执行结果
     */
    public Integer exec(String name, JSONObject json) {
        // The template's variables are taken from json; the rendered statement goes through
        // execSQL, so both exec forms share one execution path.
        String sql = getSQLByFile(name, json);
        return execSQL(name, sql);
    }

    /**
     * 基于约定，执行各类SQL请用此方法，而非手写SQL
     *
     * @param name SQL名称
     * @param sql  参数解析后的SQL
     */
    public Integer execSQL(String name, String sql) {
        return sqlAction.exec(name, sql);
    }

    /**
     * Unregistered names fail with a 400 ServiceException before any resource is read.
     */
    private String getSQLByFile(String sqlName, JSONObject json) {
        SqlMapper.SqlResource sqlResource = sqlMapper.getValue(sqlName);
        if (sqlResource == null) {
            throw new ServiceException("sql[" + sqlName + "]未注册！", 400);
        }
        String sqlPath=sqlResource.getPath().toString();
        String sql = ResourceIndexer.getString(ResourceType.SQL,sqlResource.getAlias(), sqlPath);
        // This writes into the caller's own JSONObject, overwriting any variable named sql and
        // leaving the service in the object after the call; it exposes this service to the
        // template under that name.
        json.put("sql",this);
        sql = Expression.run(sql, json.toMap());
        return sql;
    }

    private String filterOutOrderBy(String sql,Object sums) {
        // Matching is on a lowercased copy and uses the last occurrence, so an ordering clause
        // inside an earlier subquery is kept and only the trailing one is cut.
        int index = sql.toLowerCase().lastIndexOf("order by");
        if (index == -1) {
            index = sql.length();
        }
        StringBuilder sb= new StringBuilder("select ");
        // Sums may be an array of column names, each summed under its own name, or an object
        // mapping an alias to a column; any other type adds no sums.
        if(sums!=null){
            if(sums instanceof JSONArray){
                JSONArray list=(JSONArray)sums;
                for (int i = 0; i < list.length(); i++) {
                    // Array entries must be strings, since the cast fails on any other value.
                    String name=  (String) list.get(i);
                    sb.append("sum(").append(name).append(") ").append(name).append(", ");
                }
            }else if(sums instanceof JSONObject){
                JSONObject map=(JSONObject) sums;
                Iterator<String> it=map.keys();
                while (it.hasNext()){
                    String name=it.next();
                    // For example {"total":"amount"} adds sum(amount) total, while ["amt"] adds
                    // sum(amt) amt.
                    String field=map.getString(name);
                    sb.append("sum(").append(field).append(") ").append(name).append(", ");
                }
            }
        }
        // Each sum ends with a comma because count(*) always follows. With sums ["amt"], "select a
        // from t order by a" becomes "select sum(amt) amt, count(*) n, 1 placeholder from ( select
        // a from t ) t_".
        sb.append("count(*) n, 1 placeholder from (").append(" ").append(sql, 0, index).append(") t_");
        return sb.toString();
    }

    /**
     * 获取当前数据源类型
     */
    public String getDbTypeName(){
        // Reads the type of the data source DynamicDataSource currently reports, returning its
        // enum constant name.
        return DynamicDataSource.getDbType().name();
    }

    /**
     * 解析SQL，依据当前数据源类型名称从列表中选取对应的SQL语句
     *
     * @param jsonSqlList sql列表，键为数据源类型名称
     * @return 最终语句
     */
    public String resolveSQL(JSONObject jsonSqlList) {
        String dbType = getDbTypeName();
        // The key must equal that enum name exactly; a missing key yields null here and ends in a
        // ServiceException naming the type.
        String sql = jsonSqlList.optString(dbType, null);
        if (sql == null) {
            throw new ServiceException("未找到符合数据源[" + dbType + "]的SQL");
        }
        return sql;
    }

    /**
     * 开启SQL语句插入值的标准转义
     */
    public void openStandardTransformerSupport() {
        // Only delegates to SQLRuntimeSupport; the service keeps no flag itself, so where the
        // setting applies is decided by that helper, as with the three toggles below.
        SQLRuntimeSupport.openStandardTransformer();
    }

    /**
     * 关闭SQL语句插入值的标准转义
     */
    public void closeStandardTransformerSupport() {
        SQLRuntimeSupport.closeStandardTransformer();
    }

    /**
     * 禁止打印SQL日志
     */
    public void disableLogPrint() {
        SQLRuntimeSupport.disableLogPrint();
    }

    /**
     * 开启打印SQL日志
     */
    public void enableLogPrint() {
        SQLRuntimeSupport.enableLogPrint();
    }

}
