/*
 * Lists credit lines, each pairing a formatted title with an email address; tapping a row passes
 * that address to EmailBuilder and starts it. The fragment supplies its own layout and, once its
 * view exists, installs an AdapterOfCredits holding a fixed list. makeViewHolder and
 * bindViewHolder handle only the adapter's own Item class, and clicks go through a static
 * dispatcher to sendEmail.
 */
package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import app.App;
import app.R;

import d.fad7.RvAdapter;
import d.fad7.fragments.RecyclerViewFragment;
import d.res.Views;
import d.res.intents.EmailBuilder;

import java.util.Arrays;

public final class FragmentOfCredits extends RecyclerViewFragment
{

	@Override
	public int getLayoutResourceId ()
	{return R.layout.fragment__of_credits;}

	@Override
	public void onViewCreated (@NonNull final View view, @Nullable final Bundle savedInstanceState)
	{
		super.onViewCreated (view, savedInstanceState);
		// The adapter is rebuilt with the fragment's context at each view creation, so the titles
		// are formatted from that context's current resources.
		setAdapter (AdapterOfCredits.create (getContext ()));
	}

	public static final class AdapterOfCredits extends RvAdapter
	{
		public static @NonNull AdapterOfCredits create (final @NonNull Context context)
		{return new_instance (context);}

		private static @NonNull AdapterOfCredits new_instance (final @NonNull Context context)
		{
			final @NonNull AdapterOfCredits _adapter = new AdapterOfCredits (context);
			// Each title is a format string resource filled with a name. One name can appear under
			// several format strings, so titles and addresses repeat independently of each other.
			// The list order is the display order.
			_adapter.setData (Arrays.asList (
					new Item (context.getString (R.string.fmt__translated_into_spanish_by, "Alex Rivera"), "alex.rivera@mail.example"),
					new Item (context.getString (R.string.fmt__translated_into_indonesian_by, "Sam Taylor"), "sam.taylor@mail.example"),
					new Item (context.getString (R.string.fmt__translated_into_arabic_by, "Example Translations Ltd"), "support@translations.example"),
					new Item (context.getString (R.string.fmt__translated_into_portuguese_by, "Jordan Lee"), "jordan.lee@mail.example"),
					new Item (context.getString (R.string.fmt__translated_into_spanish_by, "Jordan Lee"), "jordan.lee@mail.example"),
					new Item (context.getString (R.string.fmt__translated_into_french_by, "Jordan Lee"), "jordan.lee@mail.example"),
					new Item (context.getString (R.string.fmt__translated_into_russian_by, "Viktor"), "viktor@mail.example"),
					new Item (context.getString (R.string.fmt__translated_into_ukrainian_by, "Viktor"), "viktor@mail.example"),
					new Item (context.getString (R.string.fmt__translated_into_chinese_by, "Lin"), "lin@mail.example"),
					new Item (context.getString (R.string.fmt__translated_into_persian_by, "Karim"), "karim@mail.example")
			));
			return _adapter;
		}

		private AdapterOfCredits (final @NonNull Context context) {super (context);}

		@Override
		public @Nullable RecyclerView.ViewHolder makeViewHolder (@NonNull final ViewGroup parent, @Nullable final Class <? extends RvAdapter.Item> item_class_type)
		{
			// Inside this adapter, Item means the nested class, which shadows RvAdapter.Item; that
			// is why the signatures spell out the base type. Any class other than the nested Item
			// gets null.
			return item_class_type == Item.class ? new ItemViewHolder (LayoutInflater.from (parent.getContext ()).inflate (ItemViewHolder.getLayoutId (), parent, false))
					: null
					;
		}

		/**
		 * Items that are not the nested Item are ignored, and the cast assumes makeViewHolder
		 * produced the holder.
		 */
		@Override
		public void bindViewHolder (@NonNull final RecyclerView.ViewHolder holder, final RvAdapter.Item item)
		{if (item instanceof Item) bind_text_item_view_holder ((ItemViewHolder) holder, (Item) item);}

		private void bind_text_item_view_holder (final @NonNull ItemViewHolder holder, final @NonNull Item item)
		{
			holder.getTextTitle ().setText (item.getTitle ());
			holder.getTextSubtitle ().setText (item.getEmail ());
			// Every credit carries an address, so every row gets a listener. Resetting it on each
			// bind makes a recycled row send to the new item's address.
			holder.itemView.setOnClickListener (view -> dispatchItemClick (this, item, view));
		}
		public static void dispatchItemClick (final @NonNull AdapterOfCredits adapter, final @NonNull Item item, final @NonNull View view)
		{adapter.sendEmail (item, view);}

		private void sendEmail (final @NonNull Item item, final @NonNull View view)
		{
			// Any Throwable raised while building or starting the email is caught and logged with
			// its message rather than escaping the click handler. The user sees nothing when this
			// happens.
			try {
				new EmailBuilder (context)
						.addRecipients (item.getEmail ())
						.start ();
			}
			catch (final Throwable e) {Log.e ("APKS#201/7.4.4", e.getMessage (), e);}
		}

		public static class Item implements RvAdapter.Item
		{
			private final long id;
			private final String title;
			private final String email;

			private Item (final String title, final String email)
			{
				// The id hashes a fixed prefix with the already formatted title and the email. For
				// example, one name credited under two format strings yields two different titles,
				// and so two different hash inputs, even with the same address.
				this.id = App.CYRENOR.hash_str ("eec61875-04576059-ff0dc5be-1feb5753"
						+ ":" + title
						+ ":" + email);
				this.title = title;
				this.email = email;
			}

			@Override
			public long id ()
			{return id;}

			public String getTitle ()
			{return title;}

			public String getEmail ()
			{return email;}
		}

		public static final class ItemViewHolder extends RecyclerView.ViewHolder
		{
			/**
			 * Both TextViews are looked up once when the holder is made, and binding sets the
			 * title and email through the getters.
			 */
			private static final int LAYOUT_ID = R.layout.adapter__of_credits__list_item__credit;
			private final @NonNull TextView text__title;
			private final @NonNull TextView text__subtitle;

			public ItemViewHolder (@NonNull final View view)
			{
				super (view);
				this.text__title = Views.findById (view, R.id.text__title);
				this.text__subtitle = Views.findById (view, R.id.text__subtitle);
			}

			public @NonNull TextView getTextSubtitle () {return text__subtitle;}
			public @NonNull TextView getTextTitle () {return text__title;}
			public static int getLayoutId () {return LAYOUT_ID;}
		}
	}
}
