/*
 * Application subclass that stores itself as a static singleton, installs CrashHandler, and
 * configures OkGo with a plain OkHttpClient, three retries and a common User-Agent header. It also
 * keeps a list of activities that add and remove themselves, and onTerminate finishes them in list
 * order. CrashHandler calls onTerminate directly when the app crashes.
 */
package com.quaravik.camera.application;

import android.app.Activity;
import android.content.Context;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.HttpHeaders;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

import org.litepal.LitePalApplication;

public class MyApplication extends LitePalApplication {
    private static MyApplication instance;

    private List<Activity> activities = new ArrayList<>();

    public static MyApplication getInstance() {
        return instance;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned right after super.onCreate; getInstance returns null before this, and the
        // static fields of AppConfig depend on it.
        instance = this;

        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(getApplicationContext());

        //okhttp请求
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        HttpHeaders headers = new HttpHeaders();
        // The same User-Agent string that CrashHandler sends, applied here to every OkGo request.
        headers.put("User-Agent", "android_cxr");
        OkGo okGo = OkGo.getInstance();
        okGo.init(this);
        okGo.setOkHttpClient(clientBuilder.build());
        okGo.setRetryCount(3);
        okGo.addCommonHeaders(headers);


    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        for (Activity activity : activities) {
            activity.finish();
        }
    }

    public void removeActivity(Activity ac) {
        activities.remove(ac);
    }

    public void addActivity(Activity ac) {
        activities.add(ac);
    }

    /**
     * Returns the empty string when no id has been stored.
     */
    public String getCurrentUserId() {
        return getSharedPreferences("pre_calc", MODE_PRIVATE).getString(AppConfig.userIdKey, "");
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

    }

}
