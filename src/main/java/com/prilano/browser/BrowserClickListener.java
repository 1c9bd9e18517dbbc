/*
 * Routes a view click to one of five static BrowserActivity handlers, picked by an integer code
 * fixed when the listener is built, so one class serves several buttons and passes along the
 * activity and the clicked view.
 */
package com.prilano.browser;

import android.view.View;

public final class BrowserClickListener implements View.OnClickListener {
    public final BrowserActivity activity;
    /**
     * Code 0 is find previous, 1 find next, 2 find close and 3 the menu button; any other value,
     * negative ones included, goes to the tabs handler.
     */
    public final int action;

    public BrowserClickListener(BrowserActivity browserActivity, int action) {
        this.action = action;
        this.activity = browserActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (action) {
            case 0:
                BrowserActivity.onFindPrevClick(activity, view);
                return;
            case 1:
                BrowserActivity.onFindNextClick(activity, view);
                return;
            case 2:
                BrowserActivity.onFindCloseClick(activity, view);
                return;
            case 3:
                BrowserActivity.onMenuButtonClick(activity, view);
                return;
            default:
                BrowserActivity.onTabsButtonClick(activity, view);
                return;
        }
    }
}
