/*
 * Lists release notes in a RecyclerView. Each RecentUpdates entry (version name, date and a
 * string-array resource id) becomes a row that shows the version, a formatted date and a nested
 * list built by AdapterOfHtmlDetails from that resource. The array is kept as given and may be
 * null, which reads as an empty list. RecentUpdates is Serializable so that an array of them can
 * travel in a Bundle.
 */
package d.recent_updates;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import d.res.Views;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public final class AdapterOfRecentUpdates extends RecyclerView.Adapter<AdapterOfRecentUpdates.ViewHolder>
{
    private static final String ID = "AdapterOfRecentUpdates";
    
    private final Context context;
    
    private final RecentUpdates[] arrayOfRecentUpdates;
    
    public AdapterOfRecentUpdates(Context context, RecentUpdates[] arrayOfRecentUpdates)
    {
        this.context = context;
        this.arrayOfRecentUpdates = arrayOfRecentUpdates;
        
        setHasStableIds(true);
    }
    
    @Override
    public final int getItemCount()
    {
        final RecentUpdates[] data = this.arrayOfRecentUpdates;
        final int result;
        
        // A null array yields zero items, so the adapter can exist before any data is known, and
        // onBindViewHolder is then never called.
        if(data != null)
        {
            result = data.length;
            
            return result;
        }
        else
        {
            return 0;
        }
    }
    
    @Override
    public long getItemId(int position)
    {
        // Positions double as stable ids. The array is the caller's own and is not copied, so this
        // holds only while the caller leaves it unchanged.
        return position;
    }
    
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position)
    {
        final RecentUpdates recentUpdates = arrayOfRecentUpdates[position];
        
        viewHolder.textVersionInfo.setText(recentUpdates.versionName);
        
        final long datetime = recentUpdates.date.getTime();
        
        // The reference time passed is 0, the epoch, so a date that is not on that same day is
        // shown in the medium date format rather than as a short time.
        viewHolder.textDate.setText(DateUtils.formatSameDayTime(datetime, 0, DateFormat.MEDIUM, DateFormat.SHORT));
        
        // A new layout manager and inner adapter are made on every bind, so a recycled row never
        // keeps the previous entry's details.
        viewHolder.recyclerViewDetails.setLayoutManager(new LinearLayoutManager(context));
        viewHolder.recyclerViewDetails.setAdapter(new AdapterOfHtmlDetails(context, recentUpdates.resHtmlDetails));
    }
    
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i)
    {
        final View view =
                LayoutInflater.
                        from(viewGroup.getContext()).
                        inflate(R.layout.recent_updates__adapter__of_recent_updates__list_item__details, viewGroup, false);
        
        
        return new ViewHolder(view);
    }
    
    public static final class ViewHolder extends RecyclerView.ViewHolder
    {
        private TextView textVersionInfo;
        private TextView textDate;
        private RecyclerView recyclerViewDetails;
        
        private ViewHolder(View view)
        {
            super(view);
            
            this.textVersionInfo = Views.findById(view, R.id.recent_updates__text__version_info);
            this.textDate = Views.findById(view, R.id.recent_updates__text__date);
            this.recyclerViewDetails = Views.findById(view, R.id.recent_updates__recycler_view__details);
        }
    }
    
    public static final class RecentUpdates implements Serializable
    {
        private static final long serialVersionUID = 0;
        
        public final String versionName;
        public final Date date;
        public final int resHtmlDetails;
    
        /**
         * The Calendar is turned into a Date here, so later changes to the Calendar do not reach
         * this entry.
         */
        public RecentUpdates(String versionName, Calendar date, int resHtmlDetails)
        {
            this.versionName    = versionName;
            this.date           = date.getTime();
            this.resHtmlDetails = resHtmlDetails;
        }
    }
}
