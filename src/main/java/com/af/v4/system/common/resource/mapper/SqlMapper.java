/*
 * Spring component that, on construction, scans every classpath root for .sql files under sql/ and
 * its subfolders, and maps each file name without its extension to its URL. A lookup by name
 * returns that entry, or null if there is none.
 */
package com.af.v4.system.common.resource.mapper;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.stereotype.Component;

/**
 * SQL映射，注册类路径下sql/目录中的全部SQL文件
 */
@Component
public class SqlMapper {

    private final Map<String, SqlResource> resources = new HashMap<>();

    public SqlMapper() throws IOException {
        for (Resource resource : new PathMatchingResourcePatternResolver().getResources("classpath*:sql/**/*.sql")) {
            // Only the file name is kept, so files with the same name in different folders collide
            // and the one put last wins; for example, sql/a/x.sql and sql/b/x.sql both map to x.
            String alias = resource.getFilename().replaceFirst("\\.sql$", "");
            resources.put(alias, new SqlResource(alias, resource.getURL()));
        }
    }

    /**
     * 获取SQL资源，未注册时返回null
     *
     * @param name SQL名称
     * @return SQL资源
     */
    public SqlResource getValue(String name) {
        return resources.get(name);
    }

    /**
     * SQL资源
     */
    public static class SqlResource {

        private final String alias;
        private final URL path;

        public SqlResource(String alias, URL path) {
            this.alias = alias;
            this.path = path;
        }

        public String getAlias() {
            return alias;
        }

        public URL getPath() {
            return path;
        }
    }
}
