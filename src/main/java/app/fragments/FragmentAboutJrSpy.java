/*
 * Shows a short HTML notice and a button that opens a store listing through a view intent.
 */
package app.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.R;

import d.fad7.Fad7;
import d.res.Ru;

public final class FragmentAboutJrSpy extends Fad7 {
  private void openStore(final View view) {
    // Any failure to start the activity, such as no app able to handle the link, is logged and
    // swallowed so the dialog stays open.
    try {
      startActivity(
          new Intent(Intent.ACTION_VIEW)
              .setData(Uri.parse("https://play.google.com/store/apps/details?id=YOUR_APP_ID"))
      );
    } catch (final Throwable e) {
      Log.e("APKS#201/7.4.4", e.getMessage(), e);
    }
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // In dialog form a view is built only when the inflater is the one for the alert dialog body.
    if (getShowsDialog() && !isUsedForAlertDialog(inflater)) return null;
    return inflater.inflate(R.layout.fragment__about_jr_spy, container, false);
  }
  
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    final Context context = getContext();
    ((TextView)view.findViewById(R.id.text__info)).setText(
        Ru.fromHtml(context, R.string.html__about_jr_spy_requirement));
    view.findViewById(R.id.cmd__open).setOnClickListener(this::openStore);
  }
}
