/*
 * Shows recent updates in a RecyclerView fragment. After the base view is set up, it reads a
 * RecentUpdates array from its arguments under EXTRA_RECENT_UPDATES and hands that array to an
 * AdapterOfRecentUpdates.
 */
package d.recent_updates;

import android.os.Bundle;
import android.view.View;

import d.fad7.fragments.RecyclerViewFragment;

public final class FragmentOfRecentUpdates extends RecyclerViewFragment
{
    private static final String ID = "b942116b-9b0078f1-f967855d-a56c4a57.FragmentOfRecentUpdates";
    
    public static final String EXTRA_RECENT_UPDATES = ID + ".recent_updates";
    
    @Override
    public int getLayoutResourceId()
    {
        return R.layout.fad7_f5f48ccd__fragment__recycler_view__wrap_content_height;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        
        final Bundle args = getArguments();
    
        // Arguments must be set. An absent extra comes back null, which shows an empty list.
        final Object extra = args.getSerializable(EXTRA_RECENT_UPDATES);
        
        setAdapter(new AdapterOfRecentUpdates(getContext(), (AdapterOfRecentUpdates.RecentUpdates[]) extra));
    }
}
