/*
 * Shows a string-array resource as a RecyclerView list with one HTML-formatted line per item. The
 * constructor loads the array once, and onCreateViewHolder inflates a row that holds a bullet view
 * and a text view. onBindViewHolder then renders the matching entry through Ru.fromHtml and hides
 * the bullet when the list has a single entry.
 */
package d.recent_updates;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import d.res.Ru;
import d.res.Views;

public final class AdapterOfHtmlDetails extends RecyclerView.Adapter<AdapterOfHtmlDetails.ViewHolder>
{
    private static final String ID = "AdapterOfHtmlDetails";
    
    private final Context context;
    
    private final String[] htmlDetails;
    
    public AdapterOfHtmlDetails(Context context, int res_array)
    {
        this.context = context;

        final Resources resources = context.getResources();
        
        // The array is read once, so the item count stays fixed at its length and later changes to
        // the resource are not seen.
        this.htmlDetails = resources.getStringArray(res_array);
        
        // Positions serve as the stable ids, which holds because the array never changes after
        // construction.
        setHasStableIds(true);
    }
    
    @Override
    public final int getItemCount()
    {
        return htmlDetails.length;
    }
    
    @Override
    public long getItemId(int position)
    {
        return position;
    }
    
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position)
    {
        // A lone entry is shown without a bullet. With two or more entries, every row, including
        // position 0, gets one.
        if(position == 0 && getItemCount() == 1)
        {
            viewHolder.textBullet.setVisibility(View.GONE);
        }
        else
        {
            viewHolder.textBullet.setVisibility(View.VISIBLE);
        }
        
        final String html = htmlDetails[position];
        
        viewHolder.textDetails.setText(Ru.fromHtml(html));
    }
    
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i)
    {
        final View view =
                LayoutInflater.
                        from(viewGroup.getContext()).
                        inflate(R.layout.recent_updates__adapter__of_html_details__list_item__details, viewGroup, false);
        
        
        return new ViewHolder(view);
    }
    
    public static final class ViewHolder extends RecyclerView.ViewHolder
    {
        private View textBullet;
        private TextView textDetails;
        
        private ViewHolder(View view)
        {
            super(view);
            
            this.textBullet = view.findViewById(R.id.recent_updates__text__bullet);
            this.textDetails = Views.findById(view, R.id.recent_updates__text__details);
        }
    }
}
