// Stands in for umeng analytics' com.umeng.analytics.MobclickAgent. No analytics service is
// rebuilt, so the page hooks do nothing.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
