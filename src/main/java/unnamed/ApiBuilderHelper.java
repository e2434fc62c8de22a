/*
 * Static wrappers that each make one platform builder call, for AudioTrack, ActivityOptions and
 * topics-request builders.
 */
package unnamed;

import android.adservices.topics.GetTopicsRequest;
import android.app.ActivityOptions;
import android.content.Context;
import android.media.AudioTrack;

public abstract class ApiBuilderHelper
{
    public static void applyContext( AudioTrack.Builder builder, Context context )
    {
        builder.setContext( context );
    }

    /**
     * Passes the literal 3, where applyBackgroundStartAllowed passes 1, straight to the platform
     * setter and returns what the setter returns, so the call can be chained.
     */
    public static ActivityOptions applyBackgroundStartAlways( ActivityOptions options )
    {
        return options.setPendingIntentBackgroundActivityStartMode( 3 );
    }

    public static ActivityOptions applyBackgroundStartAllowed( ActivityOptions options )
    {
        return options.setPendingIntentBackgroundActivityStartMode( 1 );
    }

    public static GetTopicsRequest.Builder newGetTopicsRequestBuilder() {
        return new GetTopicsRequest.Builder();
    }
}
