// Small working replacement of LitePal's API (outside library not served by any registry here):
// the pending result of DataSupport.saveAllAsync.
package org.litepal.crud.async;

import android.os.Handler;
import android.os.Looper;

import org.litepal.crud.DataSupport;
import org.litepal.crud.callback.SaveCallback;

import java.util.Collection;

public class SaveExecutor {
    private final Collection<? extends DataSupport> collection;

    public SaveExecutor(Collection<? extends DataSupport> collection) {
        this.collection = collection;
    }

    /** Starts the save on a new thread (as LitePal does, only once listened to) and reports on the main thread. */
    public void listen(final SaveCallback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok;
                try {
                    ok = DataSupport.saveAll(collection);
                } catch (RuntimeException e) {
                    ok = false;
                }
                final boolean success = ok;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFinish(success);
                    }
                });
            }
        }).start();
    }
}
