package d.about;

import android.content.Context;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

/**
 * Adapts the two app-list loads to a coroutine body for runBlocking: invoke receives the scope and
 * continuation and passes them, with the stored context, to the database or resource loader chosen
 * by kind.
 */
public final class AppsLoader implements Function2 {
      // 0 loads the apps from the database, anything else from the resources.
      public final int kind;
      public final Context context;

      public AppsLoader(final Context context, final int kind) {
        this.kind = kind;
        this.context = context;
      }

      @Override
      public final Object invoke(final Object scope, final Object continuation) {
        switch (this.kind) {
          case 0:
            return AboutFragment$1.loadFromDb(this.context, (CoroutineScope) scope, (Continuation) continuation);
          default:
            return AboutFragment$1.loadFromRes(this.context, (CoroutineScope) scope, (Continuation) continuation);
        }
      }
   }
