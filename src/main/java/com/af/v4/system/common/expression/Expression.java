/*
 * Renders a text template in which each #{...} section is a SpEL expression, evaluated with the
 * parameters as #name variables and spliced into the surrounding text. The parser and the type
 * converter are built once and shared; the converter adds a Map-to-JSONObject conversion on top of
 * Spring's defaults. Each parameter passes through SQLRuntimeSupport.transform first, so quote
 * doubling follows that class's global switch.
 */
package com.af.v4.system.common.expression;

import com.af.v4.system.common.jpa.utils.SQLRuntimeSupport;

import java.util.Map;

import org.json.JSONObject;
import org.springframework.core.convert.support.DefaultConversionService;
import org.springframework.expression.common.TemplateParserContext;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.expression.spel.support.StandardTypeConverter;

/**
 * 表达式模板
 */
public class Expression {

    private static final SpelExpressionParser PARSER = new SpelExpressionParser();
    private static final StandardTypeConverter TYPE_CONVERTER;

    static {
        DefaultConversionService conversionService = new DefaultConversionService();
        // Lets an expression value that is a Map be used where a JSONObject is required.
        conversionService.addConverter(Map.class, JSONObject.class, JSONObject::new);
        TYPE_CONVERTER = new StandardTypeConverter(conversionService);
    }

    /**
     * 解析模板，#{ }中的表达式求值后插入，参数为表达式变量
     *
     * @param source 模板
     * @param params 参数
     * @return 解析后的文本
     */
    public static String run(String source, Map<String, Object> params) {
        // A new context for each call keeps the variables of one template out of the next.
        StandardEvaluationContext context = new StandardEvaluationContext();
        context.setTypeConverter(TYPE_CONVERTER);
        params.forEach((key, value) -> context.setVariable(key, SQLRuntimeSupport.transform(value)));
        return PARSER.parseExpression(source, new TemplateParserContext()).getValue(context, String.class);
    }
}
