/*
 * Runtime-retained field marker that HttpRequest.getParams reads by reflection; it sets the key
 * for query, form or JSON parameters, and unmarked fields use their Java name.
 */
package com.lanbero.gamesdk.common.network.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The key an api object's field is sent under, instead of the field name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface HttpRename {
    String value();
}
