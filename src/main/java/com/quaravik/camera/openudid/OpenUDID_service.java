/*
 * Bound service whose binder answers every transaction, whatever its code, by echoing the
 * request's first int and then the "openudid" string from private preferences, or null if unset.
 */
package com.quaravik.camera.openudid;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

public class OpenUDID_service extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return new Binder() {
            @Override
            public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                SharedPreferences preferences = OpenUDID_service.this.getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE);
                // Order matters: the int comes first, then the string, so the reader must read
                // them in that order.
                reply.writeInt(data.readInt());
                reply.writeString(preferences.getString("openudid", null));
                // True marks the transaction handled for any code.
                return true;
            }
        };
    }
}
