/*
 * Reads a resource's text from a URL as UTF-8 and caches it in a static concurrent map, so later
 * calls return the stored text.
 */
package com.af.v4.system.common.resource.core;

import com.af.v4.system.common.resource.enums.ResourceType;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.core.io.UrlResource;

/**
 * 资源索引，按类型和别名缓存资源文本
 */
public class ResourceIndexer {

    private static final Map<String, String> CACHE = new ConcurrentHashMap<>();

    /**
     * 获取资源文本，首次读取后缓存
     *
     * @param type  资源类型
     * @param alias 资源别名
     * @param path  资源路径(URL)
     * @return 资源文本
     */
    public static String getString(ResourceType type, String alias, String path) {
        // The key leaves out the path, so a later call with the same type and alias but a
        // different path returns the first text. A read failure is rethrown unchecked and nothing
        // is cached.
        return CACHE.computeIfAbsent(type + ":" + alias, key -> {
            try {
                return new UrlResource(path).getContentAsString(StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }
}
