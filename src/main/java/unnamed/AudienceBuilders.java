/*
 * Static factories, each returning a new, empty builder for one Android ad-services
 * custom-audience type: the audience itself, join and leave requests, trusted bidding data and ad
 * data. Callers set the fields and call build themselves, and nothing is kept between calls.
 */
package unnamed;

import android.adservices.common.AdData;
import android.adservices.customaudience.CustomAudience;
import android.adservices.customaudience.JoinCustomAudienceRequest;
import android.adservices.customaudience.LeaveCustomAudienceRequest;
import android.adservices.customaudience.TrustedBiddingData;

public abstract class AudienceBuilders {

    public static CustomAudience.Builder customAudience() {
        return new CustomAudience.Builder();
    }

    public static JoinCustomAudienceRequest.Builder joinRequest() {
        return new JoinCustomAudienceRequest.Builder();
    }

    public static LeaveCustomAudienceRequest.Builder leaveRequest() {
        return new LeaveCustomAudienceRequest.Builder();
    }

    public static TrustedBiddingData.Builder trustedBiddingData() {
        return new TrustedBiddingData.Builder();
    }

    public static AdData.Builder adData() {
        return new AdData.Builder();
    }
}
