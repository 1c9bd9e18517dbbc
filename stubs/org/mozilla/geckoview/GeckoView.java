// Stand-in for GeckoView's GeckoView (the engine is served by no registry here): the view that shows
// a session. Nothing is rendered; it holds the session it shows.
package org.mozilla.geckoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class GeckoView extends FrameLayout {
    private GeckoSession session;

    public GeckoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** As in the engine, a view must release an open session before it shows another. */
    public void setSession(GeckoSession session) {
        if (this.session != null && this.session.isOpen()) {
            throw new IllegalStateException("Current session is open");
        }
        this.session = session;
    }

    public GeckoSession releaseSession() {
        GeckoSession released = session;
        session = null;
        return released;
    }

    /** Nothing is rendered, so there are no fields to offer to autofill. */
    public void setAutofillEnabled(boolean enabled) {}
}
