/*
 * Installs itself as the process-wide default uncaught-exception handler. On a crash it shows a
 * toast, gathers app version and Build fields into a map, appends the stack trace, and posts the
 * text as a form on a background thread. init must run once with a context before any crash,
 * because the handling and sending steps read the stored context. After handling, the crashing
 * thread sleeps three seconds and then ends the process.
 */
package com.quaravik.camera.application;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.quaravik.camera.util.CommonUtils;
import com.quaravik.camera.util.HttpUtil;
import com.quaravik.camera.util.LogUtil;
import com.quaravik.camera.util.TokenUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * 捕获程序崩溃日志，在程序关闭之前执行操作
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Eagerly created singleton; getInstance returns this one object.
     */
    private static CrashHandler instance = new CrashHandler(); // 单例模式
    /**
     * Saved in init so that a crash which handleException declines can still reach the handler
     * installed before this one.
     */
    private Thread.UncaughtExceptionHandler defaultHandler; // 系统默认的UncaughtException处理器
    private Context context; // 上下文对象
    /**
     * Filled by collectDeviceInfo and read by collectCrashInfo; keys repeat on each collection, so
     * later puts overwrite earlier values.
     */
    private Map<String, String> deviceInfo = new HashMap<>();
    private DateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日HH时mm分ss秒");

    private CrashHandler() {
    }

    /**
     * 初始化
     *
     * @param ctx
     */
    public void init(Context ctx) {
        this.context = ctx;
        // The previous handler is read before this object replaces it; swapping the two lines
        // would store this object as its own fallback.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * uncaughtException 回调函数
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // handleException returns false only for a null throwable, and then the previous handler
        // takes over if one exists. In every other case, including null with no previous handler,
        // the else branch runs and the process exits.
        if (!handleException(ex) && defaultHandler != null)
            defaultHandler.uncaughtException(thread, ex);
        else {
            try {
                // The three-second pause gives the toast thread and the report upload thread, both
                // started during handling, time to run before exit.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                Log.e("CrashHandler", "error : ", e);
            }

            System.exit(1);
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    public static CrashHandler getInstance() {
        return instance;
    }

    /**
     * Returns true for any non-null throwable. A Toast needs a Looper on the calling thread, so
     * the new thread prepares one and then loops to keep the toast alive.
     */
    private boolean handleException(final Throwable ex) {
        if (ex == null) return false;

        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                CommonUtils.showToast(context, "很抱歉,程序出现异常,我们将尽快处理.");
                Looper.loop();
            }

        }.start();
        // Device info is collected first because collectCrashInfo copies deviceInfo into the
        // report; onTerminate then finishes every tracked activity.
        collectDeviceInfo(context);
        collectCrashInfo(ex);
        MyApplication.getInstance().onTerminate();
        return true;
    }

    /**
     * Builds the report as one key=value line per deviceInfo entry, followed by the stack trace.
     * printStackTrace already includes the Caused by sections, and the loop then prints each
     * cause's own trace in full as well. Sends the text and returns null.
     */
    private String collectCrashInfo(Throwable ex) {  // 收集错误信息
        StringBuffer buffer = new StringBuffer();
        for (Map.Entry<String, String> entry : deviceInfo.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            buffer.append(key + "=" + value + "\n");
        }
        Writer writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        ex.printStackTrace(printWriter);
        Throwable cause = ex.getCause();
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        printWriter.close();
        buffer.append(writer.toString());

        sendCrashReport(buffer.toString());

        return null;
    }


    /**
     * 收集设备参数信息
     *
     * @param context
     */
    public void collectDeviceInfo(Context context) {
        // A package lookup error is logged and skipped, so the Build fields below are still
        // collected.
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                // PackageInfo.versionName may be null, so it is stored as the text null rather
                // than a null value.
                String versionName = pi.versionName == null ? "null" : pi.versionName;
                String versionCode = pi.versionCode + "";
                String writeTime = dateFormat.format(new Date());
                deviceInfo.put("versionName", versionName);
                deviceInfo.put("versionCode", versionCode);
                deviceInfo.put("writeTime", writeTime);
                deviceInfo.put("sdkint", Build.VERSION.SDK_INT + "");
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("CrashHandler", "an error occured when collect package info", e);
        }
        // Copies every static field declared on Build by name through reflection; get(null) works
        // because the fields are static. A field whose value is null throws on toString, and that
        // exception, like any other read failure, is logged and the field skipped.
        Field[] fields = Build.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                deviceInfo.put(field.getName(), field.get(null).toString());
                Log.d("CrashHandler", field.getName() + " : " + field.get(null));
            } catch (Exception e) {
                Log.e("CrashHandler", "an error occured when collect crash info", e);
            }
        }
    }

    /**
     * Form fields are userid, timestamp in milliseconds since the epoch, a token built by
     * TokenUtil from that timestamp and the user id, and the error text. The network call runs on
     * a new thread, so the crashing thread only waits out its sleep.
     */
    private void sendCrashReport(String error) {
        final long timestamp = (new Date()).getTime();
        final Map<String, String> info = new HashMap<>();
        String userId = context.getSharedPreferences("pre_calc", Context.MODE_PRIVATE).getString(AppConfig.userIdKey, "");
        info.put("userid", "" + userId);
        info.put("timestamp", "" + timestamp);
        info.put("token", TokenUtil.makeToken("" + timestamp, userId));
        info.put("error", error);
        new Thread(new Runnable() {

            @Override
            public void run() {
                HttpPost httpPost = null;
                try {
                    httpPost = new HttpPost(HttpUtil.getBaseUrl() + "XMELog.ashx");

                    httpPost.addHeader("User-Agent", "android_cxr");
                    List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();

                    for (String key : info.keySet()) {
                        // Empty values are left out of the form, so with no stored user id the
                        // userid field is not sent.
                        if (!TextUtils.isEmpty(info.get(key))) {
                            pairs.add(new BasicNameValuePair(key, info.get(key)));
                        }
                    }

                    LogUtil.log("url", HttpUtil.getBaseUrl() + "XMELog.ashx");
                    LogUtil.log("请求参数", info.toString());
                    UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(pairs, "utf-8");

                    httpPost.setEntity(urlEncodedFormEntity);

                    BasicHttpParams basicHttpParams = new BasicHttpParams();
                    // Only the connection timeout is set, at 10000 ms. Failures are printed and
                    // otherwise ignored, since the process exits shortly after.
                    HttpConnectionParams.setConnectionTimeout(basicHttpParams, 10000);
                    HttpClient httpClient = new DefaultHttpClient(basicHttpParams);
                    HttpResponse response = httpClient.execute(httpPost);
                    LogUtil.log("返回码", response.getStatusLine().getStatusCode() + "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
