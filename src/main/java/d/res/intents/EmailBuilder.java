package d.res.intents;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Builds an intent that opens an e-mail app to write to the recipients added.
 */
public class EmailBuilder extends ActivityBuilder {
    public EmailBuilder(final Context context) {
        super(context, new Intent(Intent.ACTION_SENDTO, Uri.parse(Intents.SCHEME_MAILTO + ":")));
    }

    public <T extends EmailBuilder> T addRecipients(final String... recipients) {
        final ArrayList<String> all = new ArrayList<>();
        final String[] old = getIntent().getStringArrayExtra(Intent.EXTRA_EMAIL);
        if (old != null) {
            Collections.addAll(all, old);
        }
        Collections.addAll(all, recipients);
        getIntent().putExtra(Intent.EXTRA_EMAIL, all.toArray(new String[0]));
        getIntent().setData(Uri.parse(Intents.SCHEME_MAILTO + ":" + Uri.encode(TextUtils.join(",", all), "@,+")));
        return (T) this;
    }
}
