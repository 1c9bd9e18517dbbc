// Stand-in for GeckoView's GeckoResult (the engine is served by no registry here): a value or an
// error that arrives later; callbacks run on the main thread, as the engine delivers them.
package org.mozilla.geckoview;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class GeckoResult<T> {
    public interface Consumer<T> {
        void accept(T t);
    }

    private boolean done;
    private T value;
    private Throwable error;
    private final List<Runnable> waiting = new ArrayList<>();

    public static <U> GeckoResult<U> fromValue(U value) {
        GeckoResult<U> result = new GeckoResult<>();
        result.finish(value, null);
        return result;
    }

    /**
     * This stub's fromException is package-private, unlike GeckoView's, which is public.
     */
    static <U> GeckoResult<U> fromException(Throwable error) {
        GeckoResult<U> result = new GeckoResult<>();
        result.finish(null, error);
        return result;
    }

    private synchronized void finish(T value, Throwable error) {
        if (done) throw new IllegalStateException("result already completed");
        done = true;
        this.value = value;
        this.error = error;
        for (Runnable callback : waiting) post(callback);
        waiting.clear();
    }

    /**
     * Returns nothing in this stub, unlike GeckoView, whose accept returns a chainable
     * GeckoResult<Void>.
     */
    public synchronized void accept(Consumer<T> onValue, Consumer<Throwable> onError) {
        Runnable callback = () -> {
            if (error == null) {
                if (onValue != null) onValue.accept(value);
            } else if (onError != null) {
                onError.accept(error);
            }
        };
        if (done) post(callback); else waiting.add(callback);
    }

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
