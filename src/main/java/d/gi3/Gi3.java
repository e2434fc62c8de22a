/*
 * Confines the app's own broadcasts to its package and to a permission named after that package.
 * Receivers register through registerReceiver, which hands that permission over with the receiver.
 * Every send method sets the intent's package to the caller's and attaches the same permission, so
 * sender and receiver must use contexts of the same package. Action-string overloads wrap the
 * action in a new Intent and delegate, and send failures are logged under TAG, never rethrown.
 */
package d.gi3;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.UserHandle;
import android.util.Log;

import unnamed.NotificationHelper;

public final class Gi3 {
  private Gi3() {}

  public static final String LIB_NAME = "Gi3";
  public static final String LIB_VERSION_NAME = "0.1.2";
  public static final String UUID = "fe8ac018-d1fa-4683-98c9-02d777cd118b";
  public static final String TAG = "GI3_E97F0800_0.1.2";

  /**
   * Appends a fixed suffix to the package name, so each app gets its own permission string, and a
   * sender and a receiver only match when both call this with the same package.
   */
  public static final String getInternalBroadcastPermission(Context context) {
    return context.getPackageName() + ".GI3_E97F0800__FE8AC018_D1FA_4683_98C9_02D777CD118B__INTERNAL_BROADCAST";
  }

  /**
   * A null categories array is skipped, but a null actions array makes the loop throw
   * NullPointerException; newIntentFilter(null, "a", "b") yields two actions and no categories.
   */
  public static IntentFilter newIntentFilter(String[] categories, String... actions) {
    IntentFilter rst = new IntentFilter();
    if (null != categories) {
      for (String category : categories) {
        rst.addCategory(category);
      }
    }
    for (String action : actions) {
      rst.addAction(action);
    }
    return rst;
  }

  /**
   * Passes a null scheduler, so Android runs onReceive on the main thread.
   */
  public static Intent registerReceiver(Context context, BroadcastReceiver receiver,
      IntentFilter filter) {
    return registerReceiver(context, receiver, filter, null);
  }

  public static Intent registerReceiver(Context context, BroadcastReceiver receiver,
      IntentFilter filter, Handler scheduler) {
    // Computed once so that both branches guard the receiver with the permission the send methods
    // attach.
    String broadcastPermission = getInternalBroadcastPermission(context);
    /* Android API level 33 and above */
    if (Build.VERSION.SDK_INT >= 33) {
      return NotificationHelper.registerReceiverExported(context, receiver, filter,
          broadcastPermission, scheduler);
    }
    // Below API 33 the platform call is used directly, and only broadcasters holding
    // broadcastPermission can reach this receiver.
    return context.registerReceiver(receiver, filter, broadcastPermission, scheduler);
  }

  public static void sendBroadcast(Context context, String action) {
    sendBroadcast(context, new Intent(action));
  }

  /**
   * setPackage changes the caller's Intent in place and returns it, so the passed object keeps
   * this package afterwards; any Throwable from sending is only logged.
   */
  public static void sendBroadcast(Context context, Intent intent) {
    try {
      context.sendBroadcast(intent.setPackage(context.getPackageName()),
          getInternalBroadcastPermission(context));
    } catch (Throwable e) {
      Log.e(TAG, e.getMessage(), e);
    }
  }

  /**
   * TargetApi only silences lint, so callers must check for API 17 or higher themselves.
   */
  @TargetApi(17)
  public static void sendBroadcastAsUser(Context context, String action, UserHandle user) {
    sendBroadcastAsUser(context, new Intent(action), user);
  }

  @TargetApi(17)
  public static void sendBroadcastAsUser(Context context, Intent intent, UserHandle user) {
    try {
      context.sendBroadcastAsUser(intent.setPackage(context.getPackageName()), user,
          getInternalBroadcastPermission(context));
    } catch (Throwable e) {
      Log.e(TAG, e.getMessage(), e);
    }
  }

  public static void sendOrderedBroadcast(Context context, String action) {
    sendOrderedBroadcast(context, new Intent(action));
  }

  public static void sendOrderedBroadcast(Context context, Intent intent) {
    try {
      context.sendOrderedBroadcast(intent.setPackage(context.getPackageName()),
          getInternalBroadcastPermission(context));
    } catch (Throwable e) {
      Log.e(TAG, e.getMessage(), e);
    }
  }

  public static void sendOrderedBroadcast(Context context, String action,
      BroadcastReceiver resultReceiver, Handler scheduler, int initialCode,
      String initialData, Bundle initialExtras) {
    sendOrderedBroadcast(context, new Intent(action), resultReceiver, scheduler, initialCode,
        initialData, initialExtras);
  }

  /**
   * resultReceiver gets the final result after all other receivers, starting from initialCode,
   * initialData and initialExtras, on the scheduler's thread.
   */
  public static void sendOrderedBroadcast(Context context, Intent intent,
      BroadcastReceiver resultReceiver, Handler scheduler, int initialCode,
      String initialData, Bundle initialExtras) {
    try {
      context.sendOrderedBroadcast(intent.setPackage(context.getPackageName()),
          getInternalBroadcastPermission(context), resultReceiver, scheduler, initialCode,
          initialData, initialExtras);
    } catch (Throwable e) {
      Log.e(TAG, e.getMessage(), e);
    }
  }

  @TargetApi(17)
  public static void sendOrderedBroadcastAsUser(Context context, String action, UserHandle user,
      BroadcastReceiver resultReceiver, Handler scheduler, int initialCode,
      String initialData, Bundle initialExtras) {
    sendOrderedBroadcastAsUser(context, new Intent(action), user, resultReceiver, scheduler,
        initialCode, initialData, initialExtras);
  }

  @TargetApi(17)
  public static void sendOrderedBroadcastAsUser(Context context, Intent intent, UserHandle user,
      BroadcastReceiver resultReceiver, Handler scheduler, int initialCode,
      String initialData, Bundle initialExtras) {
    try {
      context.sendOrderedBroadcastAsUser(intent.setPackage(context.getPackageName()), user,
          getInternalBroadcastPermission(context), resultReceiver, scheduler, initialCode,
          initialData, initialExtras);
    } catch (Throwable e) {
      Log.e(TAG, e.getMessage(), e);
    }
  }
}
