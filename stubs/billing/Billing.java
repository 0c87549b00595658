// Stand-in for the app store's billing service; nothing is ever bought, so the account stays unpaid unless a test says otherwise.
package billing;

import android.app.Activity;

public class Billing {
    private static final Billing instance = new Billing();
    private boolean paid;

    public static Billing getInstance() {
        return instance;
    }

    public boolean isPaid() {
        return paid;
    }

    /** Only for tests. */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    /** Returns whether credit was bought: never here. */
    public boolean buyCredit(Activity activity) {
        return false;
    }
}
