/*
 * Shows a scrollable list of setup steps built from HTML string resources, where some rows open a
 * web page and one button shares a bundled jar file. Once its view exists, the fragment installs a
 * ContentAdapter whose fixed list mixes TextItem and ButtonItem entries. makeViewHolder picks a
 * row layout by item class, and the bind methods set the row text and attach a click listener only
 * when the item carries an Intent. Clicks pass through static dispatch methods to private methods
 * that start the stored Intent from the adapter's context.
 */
package app.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import app.App;
import app.R;

import d.fad7.RvAdapter;
import d.fad7.fragments.RecyclerViewFragment;
import d.res.Ru;
import d.res.Views;
import d.sp.RafProvider;

import java.util.Arrays;

public final class FragmentKeySenderSetup extends RecyclerViewFragment
{

	@Override
	public void onCreate (@Nullable Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
	}

	@Override
	public void onViewCreated (@NonNull View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated (view, savedInstanceState);
		// The context from getContext () is used both to build the share URI and to start
		// activities on click, and a fresh adapter is built each time the view is created.
		final @NonNull ContentAdapter adapter = ContentAdapter.create (getContext ());
		setAdapter (adapter);
	}

	public static final class ContentAdapter extends RvAdapter
	{
		public static @NonNull ContentAdapter create (final @NonNull Context context)
		{return new_instance (context);}

		private @NonNull static ContentAdapter new_instance (final @NonNull Context context)
		{
			final @NonNull ContentAdapter _adapter = new ContentAdapter (context);
			// The seven rows appear in this order. The second and fourth open web pages through
			// ACTION_VIEW, and the sixth is a button that sends the jar. The send Intent declares
			// the jar MIME type and attaches the stream URI with FLAG_GRANT_READ_URI_PERMISSION,
			// so the receiving app is allowed to read that content URI.
			_adapter.setData (Arrays.asList
					(
							new TextItem (R.string.key_sender__html__0, null),
							new TextItem (R.string.key_sender__html__1, new Intent (Intent.ACTION_VIEW, Uri.parse ("https://java.com/en/download/manual.jsp"))),
							new TextItem (R.string.key_sender__html__2, null),
							new TextItem (R.string.key_sender__html__3, new Intent (Intent.ACTION_VIEW, Uri.parse ("https://downloads.example/key-sender-for-apk-signer-6.x.jar"))),
							new TextItem (R.string.key_sender__html__4, null),
							new ButtonItem (R.string.key_sender__html__5
									, new Intent (Intent.ACTION_SEND)
									.setType ("application/java-archive")
									.putExtra (Intent.EXTRA_SUBJECT, "key-sender-for-apk-signer-6.x.jar")
									.putExtra (Intent.EXTRA_TEXT, "key-sender-for-apk-signer-6.x.jar")
									.putExtra (Intent.EXTRA_STREAM, RafProvider.make_uri (context
											, "key-sender-for-apk-signer-6.x.jar"
											, "key-sender-for-apk-signer-6.x.jar"
											, "application/java-archive"))
									.addFlags (Intent.FLAG_GRANT_READ_URI_PERMISSION)
							),
							new TextItem (R.string.key_sender__html__6, null)
					));
			return _adapter;
		}

		private ContentAdapter (final @NonNull Context context)
		{super (context);}

		@Override
		public @Nullable RecyclerView.ViewHolder makeViewHolder (@NonNull final ViewGroup parent, @Nullable final Class <? extends Item> item_class_type)
		{
			// The item class decides the holder: TextItem inflates the text row layout and
			// ButtonItem the button row layout, neither attached to the parent yet. Any other
			// class, including null, returns null.
			return item_class_type == TextItem.class ? new TextItemViewHolder (LayoutInflater.from (parent.getContext ()).inflate (TextItemViewHolder.getLayoutId (), parent, false))
					: item_class_type == ButtonItem.class ? new ButtonItemViewHolder (LayoutInflater.from (parent.getContext ()).inflate (ButtonItemViewHolder.getLayoutId (), parent, false))
					: null
					;
		}

		@Override
		public void bindViewHolder (@NonNull RecyclerView.ViewHolder viewHolder, Item item)
		{
			// The casts assume makeViewHolder built the holder that matches this item's class.
			// Items of any other type are left unbound.
			if (item instanceof TextItem)
				bind_text_item_view_holder ((TextItemViewHolder) viewHolder, (TextItem) item);
			else if (item instanceof ButtonItem)
				bind_button_item_view_holder ((ButtonItemViewHolder) viewHolder, (ButtonItem) item);
		}

		private void bind_text_item_view_holder (final @NonNull TextItemViewHolder holder, final @NonNull TextItem item)
		{
			holder.getTextContent ().setText (
					Ru.fromHtml (context, item.getResHtmlText ()));
			// A row without an Intent gets a null listener, which also clears a listener left on a
			// recycled holder by an earlier row that had one.
			holder.itemView.setOnClickListener (item.getActivity () == null ? null
					: view -> dispatchTextItemClick (this, item, view));
		}

		private void bind_button_item_view_holder (final @NonNull ButtonItemViewHolder holder, final @NonNull ButtonItem item)
		{
			holder.getButton ().setText (Ru.fromHtml (context, item.getResHtmlText ()));
			// The null-or-lambda choice works as for text rows, so a recycled button never keeps a
			// stale target.
			holder.getButton ().setOnClickListener (item.getActivity () == null ? null
					: view -> dispatchButtonItemClick (this, item, view));
		}

		/**
		 * These static entry points take the adapter explicitly and forward to its private start
		 * methods. The view argument is passed along but never read.
		 */
		public static void dispatchTextItemClick (final @NonNull ContentAdapter adapter, final @NonNull TextItem item, final @NonNull View view)
		{adapter.startTextItemActivity (item, view);}

		public static void dispatchButtonItemClick (final @NonNull ContentAdapter adapter, final @NonNull ButtonItem item, final @NonNull View view)
		{adapter.startButtonItemActivity (item, view);}

		/**
		 * This is reached only when getActivity () is non-null, because the listener is null
		 * otherwise. If no activity handles the Intent, the exception from startActivity
		 * propagates from the click.
		 */
		private void startTextItemActivity (final @NonNull TextItem item, final @NonNull View view)
		{context.startActivity (item.getActivity ());}

		private void startButtonItemActivity (final @NonNull ButtonItem item, final @NonNull View view)
		{context.startActivity (item.getActivity ());}

		/**
		 * The TextView is found once when the holder is made, so binding never repeats the lookup.
		 * getLayoutId supplies the layout that makeViewHolder inflates.
		 */
		public static final class TextItemViewHolder extends RecyclerView.ViewHolder
		{
			private static final int LAYOUT_ID = R.layout.fragment__key_sender_setup__list_item__text;
			private final @NonNull TextView text__content;

			public TextItemViewHolder (@NonNull final View view)
			{
				super (view);
				this.text__content = Views.findById (view, R.id.text__content);
			}

			public @NonNull TextView getTextContent ()
			{return this.text__content;}

			public static int getLayoutId ()
			{
				return LAYOUT_ID;
			}
		}

		public static final class ButtonItemViewHolder extends RecyclerView.ViewHolder
		{
			private static final int LAYOUT_ID = R.layout.fragment__key_sender_setup__list_item__button;
			private final @NonNull Button button;

			public ButtonItemViewHolder (@NonNull final View view)
			{
				super (view);
				this.button = Views.findById (view, R.id.button);
			}

			public @NonNull Button getButton ()
			{
				return this.button;
			}

			public static int getLayoutId ()
			{
				return LAYOUT_ID;
			}
		}

		/**
		 * A TextItem is immutable row data: an HTML string resource id plus an optional Intent.
		 * Its constructor is private, so rows can be created only within this file.
		 */
		public static class TextItem implements Item
		{
			private final long id;
			private final int res_html_text;
			private final Intent activity;

			private TextItem (final int res_html_text, final Intent activity)
			{
				// The id hashes a fixed prefix, the resource id and the Intent's string form,
				// joined by colons. A null Intent contributes the text null, so resource id R with
				// no Intent hashes prefix:R:null. Two items with the same resource and equal
				// Intent strings get the same id.
				this.id = App.CYRENOR.hash_str ("31c4b06c-9c7b2951-2f2a1430-94ab73e9"
						+ ":" + res_html_text
						+ ":" + activity);
				this.res_html_text = res_html_text;
				this.activity = activity;
			}

			@Override
			public long id ()
			{return id;}

			public @Nullable Intent getActivity ()
			{return activity;}

			public int getResHtmlText ()
			{return res_html_text;}
		}

		public static class ButtonItem implements Item
		{
			private final long id;
			private final int res_html_text;
			private final Intent activity;

			private ButtonItem (final int res_html_text, final Intent activity)
			{
				// This uses the same scheme as TextItem with a different prefix, so a button and a
				// text row built from identical arguments still hash different strings.
				this.id = App.CYRENOR.hash_str ("e77b1eb9-ec8c4a38-9fd5f9fe-96012439"
						+ ":" + res_html_text
						+ ":" + activity);
				this.res_html_text = res_html_text;
				this.activity = activity;
			}

			@Override
			public long id ()
			{return id;}

			public @Nullable Intent getActivity ()
			{return activity;}

			public int getResHtmlText ()
			{return res_html_text;}
		}
	}
}
