/*
 * Displays a single screen whose text view is filled from an HTML string resource through
 * Ru.fromHtml. The nested builder only presets an explicit intent that targets this activity.
 */
package d.calderix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import d.res.Ru;
import d.res.intents.ActivityBuilder;

/**
 * Pirate mode's activity.
 *
 * <p>Shows the pirate info message.
 */
@SuppressWarnings("WeakerAccess")
public class PirateActivity extends Activity {



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.uk_633e9b67__activity__pirate);
        ((TextView)findViewById(R.id.uk_633e9b67__text__info)).setText(Ru.fromHtml(this, R.string.uk_633e9b67__html__msg_pirate_info));
    }



    public static class IntentBuilder extends ActivityBuilder {



        /**
         * Starts from an explicit intent for PirateActivity. The second constructor takes a
         * caller-built intent instead, for example one that already carries extras or flags.
         */
        public IntentBuilder(Context context) {
            this(context, new Intent(context, PirateActivity.class));
        }

        public IntentBuilder(Context context, Intent intent) {
            super(context, intent);
        }



    }



}
