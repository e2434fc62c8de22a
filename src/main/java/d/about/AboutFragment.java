package d.about;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import d.fad7.fragments.RecyclerViewFragment;
import d.res.Ru;
import d.res.Views;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows the app list and an info text. Creating the fragment starts a timer that runs the load
 * task at once and then every 30 seconds. Destroying it cancels that timer and shuts down
 * IconProvider's shared pool and cache.
 */
public final class AboutFragment extends RecyclerViewFragment {
    private final Timer timer;
    private final TimerTask db_load_task;


    {
      timer = new Timer();
      db_load_task = new AboutFragment$1(this);
    }


    @Override
    public int getLayoutResourceId() {
      return R.layout.about__fragment__about;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // A delay of 0 ms runs the first load immediately, and a period of 30_000 ms repeats it
      // every 30 seconds.
      timer.schedule(db_load_task, 0L, 30_000L);
    }

    @Override
    public void onDestroy() {
      IconProvider.shutdown();

      timer.cancel();

      super.onDestroy();
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);

      final int info_fg = Ru.getColor(this.getContext(), R.color.about__fragment__about__text__info__foreground);

      // A colour with zero alpha is skipped, so a fully transparent resource keeps the layout's
      // own text colour.
      if (Color.alpha(info_fg) > 0) {
        ((TextView) Views.findById(view, R.id.about__text__info)).setTextColor(info_fg);
      }
    }
  }
