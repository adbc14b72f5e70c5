/*
 * A cancellation that marks a flow as aborted by one collector, keeping that collector as its
 * owner and skipping the usual stack-trace capture.
 */
package com.alipay.internal.taptap;

import java.util.concurrent.CancellationException;

import kotlin.jvm.JvmField;
import kotlinx.coroutines.flow.FlowCollector;
import org.jetbrains.annotations.NotNull;

 public final class AbortFlowException extends CancellationException {
   @JvmField
   @NotNull
   public final transient FlowCollector<?> owner;

   public AbortFlowException(@NotNull FlowCollector<?> ownerOfCancellation) {
     super("Flow was aborted, no more elements needed");
     this.owner = ownerOfCancellation;
   }

   @Override // java.lang.Throwable
   @NotNull
   public Throwable fillInStackTrace() {
     // Leaves an empty trace instead of walking the stack, so each throw stays cheap.
     setStackTrace(new StackTraceElement[0]);
     return this;
   }
 }
