package d.about;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import d.ass.App;
import d.res.Views;
import d.cyrenor.SipHash;

import java.util.List;

import unnamed.AdapterItemTask;

/**
 * Binds a list of apps to rows that show an icon, a name and a description, and opens the app's
 * link when a row is tapped. Icons come from IconProvider, which decodes them off the UI thread
 * and then runs an AdapterItemTask built from this adapter and the holder. The list is replaced
 * wholesale through change_apps, and item ids are hashes of app ids, so rows keep their identity
 * across reloads.
 */
public final class AdapterOfApps extends RecyclerView.Adapter<AdapterOfApps.ViewHolder> {
    private static final String ID = "AdapterOfApps";

    private final Context context;
    private final RecyclerView recycler_view;
    private List<App> apps;

    public AdapterOfApps(final Context context, final RecyclerView recycler_view, final List<App> apps) {
      this.context = context;
      this.recycler_view = recycler_view;
      this.apps = apps;

      // Stable ids rely on getItemId, so two apps with the same id would share one item id.
      super.setHasStableIds(true);
    }


    public static void notifyHolderChanged(final AdapterOfApps adapter, final AdapterOfApps.ViewHolder holder) {
      adapter.notifyHolder(holder);
    }

    public static void postHolderRefresh(final AdapterOfApps adapter, final AdapterOfApps.ViewHolder holder) {
      adapter.postHolder(holder);
    }


    private void notifyHolder(final ViewHolder holder) {
      this.notifyItemChanged(holder.getAdapterPosition());
    }

    private void postHolder(final ViewHolder holder) {
      final RecyclerView recycler_view = this.recycler_view;
      recycler_view.post(new AdapterItemTask(this, holder, 0));
    }


    /**
     * The whole list is swapped and every row is redrawn; no diff is computed.
     */
    public synchronized void change_apps(final List<App> apps) {
      this.apps = apps;

      super.notifyDataSetChanged();
    }


    @Override
    public long getItemId(final int position) {
      // The app's id string is hashed to a long with SipHash.TEST.
      return SipHash.TEST.hash_str(this.apps.get(position).getId());
    }

    @Override
    public final int getItemCount() {
      // A null list counts as empty, so the view shows no rows.
      if (this.apps != null) {
        return this.apps.size();
      } else {
        return 0;
      }
    }


      @Override
      public void onBindViewHolder(ViewHolder holder, int position) {
        final App app = this.apps.get(position);

        // When the icon is not cached yet, the AdapterItemTask of kind 1 is handed to the loader
        // to run once decoding is done.
        IconProvider.load(app, holder.about__img__app_icon, new AdapterItemTask(this, holder, 1));

        // A missing name or description sets the text to null, so a recycled row never keeps the
        // previous app's text.
        if (app.getName() != null) {
          holder.about__text__app_name.setText(app.getName().value());
        } else {
          holder.about__text__app_name.setText(null);
        }
        if (app.getDescription() != null) {
          holder.about__text__details.setText(app.getDescription().value());
        } else {
          holder.about__text__details.setText(null);
        }

        final Context context = this.context;
        holder.itemView.setOnClickListener((v) -> {
          try {
            // Without a uri the link is built from the app's id.
            final Uri url = Uri.parse(app.getUri() != null ? app.getUri() :
              ("https://play.google.com/store/apps/details?id=" + app.getId()));

            // Failures such as no activity being able to handle the link are caught and logged, so
            // a tap never crashes the list.
            context.startActivity(
                    new Intent(Intent.ACTION_VIEW)
                    .setData(url)
            );
          } catch (final Throwable t) {
            Log.e(D.TAG, t.getMessage(), t);
          }
        });
      }

      @Override public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                R.layout.about__adapter__of_apps__list_item__app,
                parent,
                false/*attachToRoot*/
        ));
      }


    /**
     * Looks up the three row views once when the row is inflated; the static getters expose them
     * to code outside the adapter.
     */
    public static final class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView about__img__app_icon;
        private TextView about__text__app_name;
        private TextView about__text__details;


        private ViewHolder(View itemView) {
          super(itemView);

          this.about__img__app_icon = Views.findById(itemView, R.id.about__img__app_icon);
          this.about__text__app_name = Views.findById(itemView, R.id.about__text__app_name);
          this.about__text__details = Views.findById(itemView, R.id.about__text__details);
        }

        public static ImageView getIconView(ViewHolder viewHolder) {
          return viewHolder.about__img__app_icon;
        }

        public static TextView getNameView(ViewHolder viewHolder) {
          return viewHolder.about__text__app_name;
        }

        public static TextView getDetailsView(ViewHolder viewHolder) {
          return viewHolder.about__text__details;
        }
      }
  }
