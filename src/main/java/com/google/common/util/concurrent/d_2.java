package com.google.common.util.concurrent;

import java.util.concurrent.Callable;

public final class d_2 implements Runnable {
  // Selects the task: 0 completes the future adapter, anything else runs the wrapped callable.
  public final int a;
  public final Object b;

  public d_2(final Object handler_target, final int handler_kind) {
    this.a = handler_kind;
    this.b = handler_target;
  }


  @Override
  public final void run() {
    // b is cast according to a, so kind 0 with anything but a ListenableFutureAdapter throws
    // ClassCastException.
    switch (this.a) {
      case 0:
        JdkFutureAdapters.ListenableFutureAdapter.a((JdkFutureAdapters.ListenableFutureAdapter) this.b);
        break;
      default:
        WrappingExecutorService.a((Callable) this.b);
        break;
    }
  }
}
