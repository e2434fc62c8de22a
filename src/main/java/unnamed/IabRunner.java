package unnamed;

import iab.IabActivity;

/**
 * Kind 0 checks the server time (off the main thread); any other kind starts the billing
 * connection.
 */
public final class IabRunner implements Runnable {
    public final int kind;
    public final IabActivity activity;

    public IabRunner(IabActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        IabActivity activity = this.activity;
        switch (kind) {
            case 0:
                IabActivity.checkServerTime(activity);
                return;

            default:
                IabActivity.startBillingConnection(activity);

        }
    }
}
