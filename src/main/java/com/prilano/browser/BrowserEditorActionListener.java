package com.prilano.browser;

import android.view.KeyEvent;
import android.widget.TextView;

public final class BrowserEditorActionListener implements TextView.OnEditorActionListener {
    public final BrowserActivity activity;
    public final int selector;

    public BrowserEditorActionListener(BrowserActivity browserActivity, int selector) {
        this.selector = selector;
        this.activity = browserActivity;
    }

    @Override // android.widget.TextView.OnEditorActionListener
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Selector 0 handles the find field. Any other value handles the URL bar.
        // The callback's return value is passed through, telling the TextView whether the action
        // was consumed.
        switch (selector) {
            case 0:
                return BrowserActivity.onFindEditorAction(activity, textView, actionId, keyEvent);
            default:
                return BrowserActivity.onUrlEditorAction(activity, textView, actionId, keyEvent);
        }
    }
}
