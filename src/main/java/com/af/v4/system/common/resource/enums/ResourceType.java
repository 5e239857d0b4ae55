/*
 * Kinds of resource; ResourceIndexer puts the type name into its cache key.
 */
package com.af.v4.system.common.resource.enums;

/**
 * 资源类型
 */
public enum ResourceType {
    SQL
}
