/*
 * Receives a Message for a fragment, with a string tag.
 */
package app.picker;

import android.os.Message;

public interface MessageListener {
    String getTag();

    void deliver(BaseFragment fragment, String tag, Message message);
}
