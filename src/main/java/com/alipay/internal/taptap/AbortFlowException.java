package com.alipay.internal.taptap;

import java.util.concurrent.CancellationException;

 public final class AbortFlowException extends CancellationException {
   @ExposedField
   @NonNullable
   public final transient FlowOwner<?> owner;

   public AbortFlowException(@NonNullable FlowOwner<?> ownerOfCancellation) {
     super("Flow was aborted, no more elements needed");
     this.owner = ownerOfCancellation;
   }

   @Override // java.lang.Throwable
   @NonNullable
   public Throwable fillInStackTrace() {
     // Skipping stack capture keeps each throw cheap, and the trace is always empty.
     setStackTrace(new StackTraceElement[0]);
     return this;
   }
 }
