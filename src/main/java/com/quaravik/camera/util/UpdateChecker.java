package com.quaravik.camera.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.quaravik.camera.R;
import com.quaravik.camera.data.VersionInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks the server for the latest version and offers it when it is newer than this app.
 */
public class UpdateChecker {
    private final Context context;

    /** manual: asked by hand, as every caller asks: also tells the user of no update or a failed check. */
    public UpdateChecker(boolean manual, Context context) {
        this.context = context;
    }

    public void checkUpdate() {
        // Milliseconds as text, signed together with an empty second value.
        String timestamp = "" + System.currentTimeMillis();
        Map<String, String> params = new HashMap<>();
        params.put("timestamp", timestamp);
        params.put("token", TokenUtil.makeToken(timestamp, ""));
        HttpUtil.request(context, "XMGetVersion.ashx", params, new ResponseCallback() {
            @Override
            public void onResponse(String response) {
                VersionInfo info = null;
                try {
                    // The "" from a failed request throws JSONException, which ends in the
                    // connection-error toast.
                    JSONObject json = new JSONObject(response);
                    // Only code 1 counts as an answer. Any other code is treated as a failed
                    // check.
                    if (json.optInt("code") == 1) {
                        info = JSON.parseObject(json.optString("result"), VersionInfo.class);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (info == null) {
                    CommonUtils.showToastById(context, R.string.connct_error);
                } else if (info.getVersionNum() > CommonUtils.getVersionCode(context)) {
                    showUpdateDialog(info);
                } else {
                    CommonUtils.showToastById(context, R.string.update_none);
                }
            }
        });
    }

    private void showUpdateDialog(final VersionInfo info) {
        // Release notes go one per line. No notes give an empty message.
        String notes = info.getExpression() == null ? "" : TextUtils.join("\n", info.getExpression());
        // context must be an Activity, because a dialog is shown on it.
        CommonUtils.createAlertDialogBuilder(context)
                .setTitle(context.getString(R.string.update_found, info.getVersionName()))
                .setMessage(notes)
                .setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Opens the download URL in whatever app handles ACTION_VIEW, such as a
                        // browser.
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info.getDownUrl())));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
