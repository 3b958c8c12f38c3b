// Small working replacement of LitePal's API (outside library not served by any registry here):
// called on the main thread when an async save has finished.
package org.litepal.crud.callback;

public interface SaveCallback {
    void onFinish(boolean success);
}
