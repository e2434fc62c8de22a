/*
 * Shows a list of AppState values, one row per state with its title string. Row ids come from each
 * state's enum ordinal, so stable ids are switched on in the constructor and RecyclerView can
 * track rows by state across refreshes.
 */
package app.apps;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.R;

import d.res.Views;

import java.util.List;

public final class AdapterOfAppStates extends RecyclerView.Adapter<AdapterOfAppStates.ViewHolder> {


    private final @NonNull List<AppState> allAppStates;


    public AdapterOfAppStates(final @NonNull List<AppState> allAppStates) {
        super();
        this.allAppStates = allAppStates;
        this.setHasStableIds(true);
    }


    @Override
    public int getItemCount() {
        // Treats a null list as empty rather than failing.
        return this.allAppStates != null ? this.allAppStates.size() : 0;
    }


    @Override
    public long getItemId(final int position) {
        // An ordinal is unique for each enum constant, which is what stable ids need; a state
        // listed twice would repeat an id.
        return this.allAppStates.get(position).ordinal();
    }


    @Override
    public void onBindViewHolder(final @NonNull ViewHolder holder, final int position) {
        final AppState state = this.allAppStates.get(position);
        // Only the title text changes per row; the layout is the same for every state.
        ViewHolder.getTextTitle(holder).setText(state.titleResId);
    }


    @Override
    public @NonNull ViewHolder onCreateViewHolder(final @NonNull ViewGroup parent, final int viewType) {
        return new ViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter__of_app_states__list_item__state, parent, false)
        );
    }


    @Override
    public final void setHasStableIds(final boolean hasStableIds) {
        super.setHasStableIds(hasStableIds);
    }
    public static final class ViewHolder extends RecyclerView.ViewHolder {


        private final TextView textTitle;


        private ViewHolder(final @NonNull View itemView) {
            super(itemView);
            // The title view is looked up once here so binding only sets its text.
            this.textTitle = Views.findById(itemView, R.id.text__title);
        }
        public static @NonNull TextView getTextTitle(final @NonNull ViewHolder vh) { return vh.textTitle; }


    }


}
