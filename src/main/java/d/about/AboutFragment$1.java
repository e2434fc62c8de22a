/*
 * Runs as a timer task that waits up to three seconds for the fragment's recycler view, then loads
 * the app list by blocking on a coroutine, first from the database and then from resources if the
 * database gives nothing. The list is handed to the recycler view on its own thread. The static
 * load helpers are called back from AppsLoader, which picks one by its kind. Any failure is logged
 * under D.TAG and ends the run.
 */
package d.about;

import android.content.Context;
import android.util.Log;

import androidx.recyclerview.widget.RecyclerView;

import d.ass.App;

import java.util.List;
import java.util.TimerTask;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;

class AboutFragment$1 extends TimerTask {
      final AboutFragment this$0;

      public AboutFragment$1(AboutFragment fragment) {
         this.this$0 = fragment;
      }

      public static Object loadFromDb(Context context, CoroutineScope scope, Continuation continuation) {
         return queryDatabase(context, scope, continuation);
      }

      public static Object loadFromRes(Context context, CoroutineScope scope, Continuation continuation) {
         return queryResources(context, scope, continuation);
      }

      private static Object queryDatabase(Context context, CoroutineScope scope, Continuation continuation) {
         return App.Database.Companion.load_from_db(context, continuation);
      }

      private static Object queryResources(Context context, CoroutineScope scope, Continuation continuation) {
         return App.Database.Companion.load_from_res(context, continuation);
      }

      @Override
      public void run() {
        try {
          // Wait up to 3 seconds for the recycler view to become available.
          RecyclerView recycler = null;

          List<App> apps;
          final long time = System.currentTimeMillis();
          // The loop spins without sleeping; because it compares the absolute difference, a clock
          // jump either way also ends the wait after 3000 ms.
          while (Math.abs(System.currentTimeMillis() - time) <= 3000) {
            if ((recycler = this.this$0.getRecyclerView()) != null) {
              break;
            }
          }

          // Without a view this run does nothing, and the timer tries again on its next period.
          if (recycler == null) {
            return;
          }

          final Context context = this.this$0.getContext();
          final EmptyCoroutineContext coroutine_context = EmptyCoroutineContext.INSTANCE;
          apps = ((App.Database) BuildersKt.runBlocking(coroutine_context, new AppsLoader(context, 0))).getApps();
          if (apps == null || apps.isEmpty()) {
            // A null or empty database result falls back to the resource list.
            apps = ((App.Database) BuildersKt.runBlocking(coroutine_context, new AppsLoader(context, 1))).getApps();
          }

          final RecyclerView recycler_view = recycler;
          final List<App> list = apps;
          // The adapter is touched only inside this posted block, so it runs on the view's thread;
          // an existing AdapterOfApps is given the new list, otherwise a new adapter is built.
          recycler_view.post(() -> {
            final RecyclerView.Adapter adapter = recycler_view.getAdapter();
            if (adapter instanceof AdapterOfApps) {
              ((AdapterOfApps) adapter).change_apps(list);
            } else {
              this$0.setAdapter(new AdapterOfApps(context, recycler_view, list));
            }
          });
        } catch (final Throwable t) {
          Log.e(D.TAG, t.getMessage(), t);
        }
      }
   }
