package com.alipay.internal.taptap;

/**
 * Marks a field meant to be read from outside its class.
 */
public @interface ExposedField {
}
