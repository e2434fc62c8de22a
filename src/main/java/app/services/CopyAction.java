/*
 * Two copy actions, each with a one-based number from its declaration order.
 */
package app.services;

public enum CopyAction {

    COPYING_APKS, CANCEL_COPYING_APKS;

    public int getNumber() {
        // Ordinal plus one: COPYING_APKS gives 1, CANCEL_COPYING_APKS gives 2; reordering
        // constants changes these.
        return this.ordinal() + 1;
    }

}// CopyAction
