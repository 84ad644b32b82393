/*
 * Wraps a payload in a Runnable that, when run, hands it to the runTask of the BaseActivity$ class
 * selected by kind.
 */
package com.zendaza.argo.Base;

public final class RunnableDispatcher implements Runnable {
    public final int kind;
    public final Object payload;

    public RunnableDispatcher(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // Kinds 0 to 6 map to fixed classes, and any other value, negatives included, falls to
        // BaseActivity$27. The payload must be an instance of the class matching its kind, or the
        // cast throws ClassCastException.
        switch (kind) {
            case 0:
                BaseActivity$11.runTask((BaseActivity$11) payload);
                return;
            case 1:
                BaseActivity$12.runTask((BaseActivity$12) payload);
                return;
            case 2:
                BaseActivity$13.runTask((BaseActivity$13) payload);
                return;
            case 3:
                BaseActivity$14.runTask((BaseActivity$14) payload);
                return;
            case 4:
                BaseActivity$15.runTask((BaseActivity$15) payload);
                return;
            case 5:
                BaseActivity$16.runTask((BaseActivity$16) payload);
                return;
            case 6:
                BaseActivity$21.runTask((BaseActivity$21) payload);
                return;
            default:
                BaseActivity$27.runTask((BaseActivity$27) payload);
                return;
        }
    }
}
