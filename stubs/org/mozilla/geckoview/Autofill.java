// Stand-in for GeckoView's Autofill (the engine is served by no registry here). With no page
// content there is never a focused field.
package org.mozilla.geckoview;

import android.graphics.Rect;

public class Autofill {
    public static class Node {
        private final Rect screenRect = new Rect();

        public Rect getScreenRect() {
            return screenRect;
        }
    }

    public static class NodeData {
        private final int id;

        NodeData(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    public static class Session {
        public Node getFocused() {
            return null;
        }

        public NodeData getFocusedData() {
            return null;
        }
    }
}
