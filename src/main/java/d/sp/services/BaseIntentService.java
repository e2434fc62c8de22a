package d.sp.services;

import android.app.IntentService;

/**
 * Base of the library's intent services: one worker thread handles the intents in order.
 */
public abstract class BaseIntentService extends IntentService {

    public BaseIntentService(String name) {
        super(name);
    }
}
