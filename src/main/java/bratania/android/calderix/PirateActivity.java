/*
 * Shows a screen whose content is a single text view filled with an HTML message that is loaded
 * from a raw resource and rendered through ResourceUtils.loadHtml.
 */
package bratania.android.calderix;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import bratania.android.utils.ResourceUtils;

public class PirateActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.uk_633e9b67__activity__pirate);

        ((TextView) findViewById(R.id.uk_633e9b67__text__info))
                .setText(ResourceUtils.loadHtml(this, R.raw.uk_633e9b67__html__msg_pirate_info));
    }// onCreate()
}
