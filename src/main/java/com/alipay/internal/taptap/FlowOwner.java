package com.alipay.internal.taptap;

/**
 * The owner of a flow that AbortFlowException stops.
 */
public interface FlowOwner<T> {
}
