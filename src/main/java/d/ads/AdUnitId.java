/*
 * Identifies an ad unit either by a literal ID string or by a string resource, and the literal
 * takes priority when resolved through getId.
 */
package d.ads;

import android.content.Context;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.Objects;

public final class AdUnitId implements Serializable {

    private static final String ID = "41150c21-06574459-d07c3b2e-a3c78459";

    private static final long serialVersionUID = 0L;

    public final int resId;
    public final String id;

    public AdUnitId(String id, int resId) {
        // Trimming turns a whitespace-only ID into an empty one, so getId falls back to the
        // resource.
        this.id = id == null ? null : id.trim();
        this.resId = resId;
    }

    public static String getId(Context context, AdUnitId ad_unit_id) {
        if (ad_unit_id == null) {
            return null;
        } else if (TextUtils.isEmpty(ad_unit_id.id)) {
            return context.getString(ad_unit_id.resId);
        } else {
            return ad_unit_id.id;
        }
    }

    @Override
    public boolean equals(Object other) {
        return
                other instanceof AdUnitId &&
                        Objects.equals(this.id, ((AdUnitId) other).id) &&
                        this.resId == ((AdUnitId) other).resId
                ;
    }

    @Override
    public int hashCode() {
        // Mixing in a constant keeps hashes consistent with equals, since both depend only on id
        // and resId.
        return Objects.hash(ID, id, resId);
    }

}
