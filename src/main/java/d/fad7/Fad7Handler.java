package d.fad7;

import android.os.Message;

/**
 * Receives the messages of a {@link Fad7}: its buttons ({@code what}: -3 positive, -2 neutral,
 * -1 negative), its toolbar menu ({@code what} -4, {@code arg1} the item id) and what the fragment
 * sends itself. A Fad7 finds its handlers by {@link #fad7HandlerId()}, so it still reaches them
 * after the activity and its fragments were created anew.
 */
public interface Fad7Handler {
    String fad7HandlerId();

    void handleFad7Msg(Fad7 fad7, String taskId, Message msg);
}
