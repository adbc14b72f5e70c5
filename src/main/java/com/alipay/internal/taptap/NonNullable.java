package com.alipay.internal.taptap;

/**
 * Marks a value that is never null.
 */
public @interface NonNullable {
}
