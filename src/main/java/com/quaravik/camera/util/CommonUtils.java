/*
 * Static helpers for the app's UI and device chores: unit and color conversion, toasts and
 * dialogs, keyboard control, network and storage checks, version lookup, component and service
 * control, and string formatting for numbers, durations, sizes and image URLs. Both toast methods
 * share one cached Toast, and the dialog methods build on createAlertDialogBuilder for a theme
 * picked by API level.
 */
package com.quaravik.camera.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.quaravik.camera.R;

import java.io.File;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public final class CommonUtils {

	/**
	 * Shared by showToast and showToastById, so new text replaces the message on screen instead of
	 * queueing another toast. It keeps the Context from the first call.
	 */
	private static Toast toast;

	public static int dpToPx(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds to the nearest pixel: 10dp at density 2.625 gives
		// 26.25 + 0.5, which is 26.
		return (int) (dpValue * scale + 0.5f);
	}

	public static int getVersionCode(Context context) {
		int versionCode = -1;
		try {
			// Falls back to -1 if the package lookup fails.
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	public static void showToast(Context context, String text) {
		if (toast == null) {
			toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		} else {
            toast.setText(text);
        }
		toast.show();
	}

    public static String getLanguage(Context context) {

        Configuration config = context.getResources().getConfiguration();
        java.util.Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            locale = config.getLocales().get(0);
        else
            locale = config.locale;

    	return locale.getLanguage();
    }

	@SuppressWarnings("deprecation")
	public static int getScreenHeight(Context context) {
		return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
	}

	@SuppressWarnings("deprecation")
	public static int getScreenWidth(Context context) {
		return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
	}

	public static boolean isNetworkAvailable(final Context context) {
		if (context != null) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			// A null context, or no active network at all, both give false.
			if (networkInfo != null) {// 防止出现null指针异常
				return networkInfo.isAvailable();
			}
		}

		return false;

	}

	public static boolean isWifiConnected(final Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null)
			return false;

		return info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * The dialog cannot be cancelled, so only its confirm button closes it.
	 */
	public static void showNoNetworkDialog(Context context) {
		AlertDialog.Builder alert = createAlertDialogBuilder(context);
		alert.setMessage(R.string.dialog_no_network)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setCancelable(false);
		alert.create().show();
	}

	public static Dialog showLoadingDialog(Context context) {
		Dialog dialog = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).create();
		dialog.show();
		// Set after show(), because the alert installs its own layout when first shown, and that
		// would replace a view set earlier.
		dialog.setContentView(R.layout.loading_process_dialog_color);
		dialog.setCancelable(false);
		return dialog;
	}

	/**
	 * The cancel flag controls only touch-outside dismissal. The dialog is already showing when it
	 * is returned.
	 */
	public static ProgressDialog createProgressDialog(Context context, String message, boolean cancel) {
		ProgressDialog dialog;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			dialog = new ProgressDialog(context, android.R.style.Theme_Material_Light_Dialog_Alert);
		else
			dialog = new ProgressDialog(context, AlertDialog.THEME_HOLO_LIGHT);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setIndeterminate(false);
		dialog.setMessage(message);
		dialog.setCanceledOnTouchOutside(cancel);

		dialog.show();
		return dialog;
	}

	public static boolean isExternalStorageMounted() {
		// Only MEDIA_MOUNTED counts, so storage mounted read-only gives false.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			return true;
		return false;
	}

	public static String getVersionName(Context context) {
		String versionName = "";
		try {
			// 获取软件版本号，对应AndroidManifest.xml下android:versionName
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Empty string if the package lookup fails.
		return versionName;
	}

	public static String localize(Context context, String text) {
		return text;
	}

	public static void enableComponent(Context context, ComponentName component) {
		PackageManager packageManager = context.getPackageManager();
		// DONT_KILL_APP lets the app process keep running when the component state changes.
		packageManager.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
	}

	/**
	 * The '#' is optional. Only the red, green and blue bytes are kept, and the result is made
	 * opaque: "#FF8800" gives rgb(255, 136, 0). Empty input, non-hex text, or a value too large
	 * for a signed int returns the start value 0x00FFFFFF.
	 */
	public static int parseColor(String colorValue) {
		int ret   = 0x00FFFFFF;
		if (TextUtils.isEmpty(colorValue))
			return ret;
		if (colorValue.charAt(0) == '#')
			colorValue = colorValue.substring(1);

		try {
			int color = Integer.parseInt(colorValue, 16);
			int red = Color.red(color);
			int green = Color.green(color);
			int blue = Color.blue(color);
			ret = Color.rgb(red, green, blue);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	public static String removeSizeSuffix(String url) {
		if (url == null) return null;
		// String.replace changes every occurrence. For example, "a/320/b.jpg" becomes "a/b.jpg".
		return url.contains("DD.320") ? url.replace("DD.320", "DD.") : url.replace("/320", "");
	}

	public static void dismissDialog(Dialog dialog, Activity activity) {

		if (dialog != null) {

			// The dialog is dismissed only when an activity is given and is not finishing, so a
			// null activity leaves it open.
			if (activity != null && !activity.isFinishing()) {
                dialog.dismiss();
            }
		}
	}

	public static void showToastById(Context context, int resId) {
		if (toast == null) {
			toast = Toast.makeText(context, context.getResources().getString(resId), Toast.LENGTH_SHORT);
		}
		else
			toast.setText(context.getResources().getString(resId));
		toast.show();
	}

	/**
	 * Waits 200 ms on its own Timer, then asks for the keyboard. The timer is cancelled inside the
	 * task, so its thread ends after this one run.
	 */
	public static void showKeyboard(final EditText editText) {
		final Timer popKeyBoardTimer = new Timer();
		popKeyBoardTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(editText, 0);
				popKeyBoardTimer.cancel();

			}
		}, 200);
	}

	public static void hideKeyboard(Activity activity) {
		// The window token comes from the focused view, so with no focus there is nothing to hide.
		if (activity.getCurrentFocus() == null) {
            return;
        }

		InputMethodManager inputMethodManager =
		(InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);

		inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),
		InputMethodManager.HIDE_NOT_ALWAYS);
	}

    public static AlertDialog.Builder createAlertDialogBuilder(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert);
        else
            return new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
    }

	/**
	 * Returns a bracketed magnitude label only when the language is "zh" and the number is not
	 * negative. The label is picked by the count of characters before the last '.', or the whole
	 * length: "12345.67" has 5 and gets the ten-thousand label. Fewer than 5 or more than 12
	 * characters gives "".
	 */
	public static String getChineseUnit(Context context, String number) {
        String ret = "";

		String lang = getLanguage(context);
		boolean isChinese = lang.equals("zh");
		if (!isChinese)
			return ret;
		if (number.startsWith("-"))
			return ret;

		int index = number.lastIndexOf(".");
		if (index == -1) {
            index = number.length();
        }
		if (index == 5)
			ret = "(" +context.getResources().getString(R.string.ten_thousand)+ ")";// 万
		else if (index == 6)
			ret = "(" +context.getResources().getString(R.string.hundred_thousand)+ ")";// 十万
		else if (index == 7)
			ret = "(" +context.getResources().getString(R.string.million)+ ")";// 百万
		else if (index == 8)
			ret = "(" +context.getResources().getString(R.string.ten_million)+ ")";// 千万
		else if (index == 9)
			ret = "(" +context.getResources().getString(R.string.hundred_million)+ ")";// 亿
		else if (index == 10)
			ret = "(" +context.getResources().getString(R.string.billion)+ ")";// 十亿
		else if (index == 11)
			ret = "(" +context.getResources().getString(R.string.ten_billion)+ ")";// 百亿
		else if (index == 12)
			ret = "("+context.getResources().getString(R.string.hundred_billion) + ")";// 千亿

		return ret;
	}

	public static String formatDouble(double value) {
		// Rounds to two decimals and drops a trailing ".0" for whole results. 3.004 becomes 300.4,
		// which rounds to 300 and gives "3". 2.346 gives 235 and then "2.35".
		double val = ((double) Math.round(value * 100) / 100);

		if ((val - Math.round(val)) == 0)
			return String.valueOf((long) val);

		return String.valueOf(val);
	}

	public static String formatDuration(int duration) {
		return formatDurationPadded(duration, false);
	}

	/**
	 * Takes a count of seconds. 3725 has 62 minutes, so it becomes "01:02:05". 125 becomes
	 * "02:05", or "00:02:05" when formatHour is true. Hours are not wrapped at 24, and only values
	 * below 10 are zero-padded.
	 */
	public static String formatDurationPadded(int duration, boolean formatHour) {
		String format = "";
		int temp = duration / 60;
		if (temp >= 60) {
			temp /= 60;
			format += "" + ((temp < 10) ? "0" + temp : temp + "") + ":";
			temp = (duration / 60) % 60;
			format += ((temp < 10) ? "0" + temp : temp + "") + ":";
		} else {
			if (formatHour)
				format = format + "" + "00:";

			format += "" + ((temp < 10) ? "0" + temp : temp + "") + ":";
		}
		temp = duration % 60;
		format += "" + ((temp < 10) ? "0" + temp : temp + "");

		return format;
	}

	public static String generateUniqueId() {
		String uniqueId = "";
		Date now = new Date();
		long timeStamp = now.getTime();
		uniqueId += timeStamp;
		for (int i = 0; i < 6; i++) {
			// Each appended digit is 1 to 9, never 0. The millisecond timestamp plus six digits is
			// then passed through FileNameUtil.encodeName.
			uniqueId += String.valueOf((int) (Math.random() * 9 + 1));
		}
		return FileNameUtil.encodeName(uniqueId);
	}

	public static void deleteRecursively(File file, Context context) {
		if (file == null || !file.exists()) {
            return;
        }

		// Children are deleted before their directory, because File.delete removes only an empty
		// directory. Results of delete are not checked.
		if (file.isFile()) {
			file.delete();
			return;
		}

		if (file.isDirectory()) {
			File[] childFiles = file.listFiles();
			if (childFiles == null || childFiles.length == 0) {
				file.delete();
				return;
			}

			for (File childFile : childFiles) {
                deleteRecursively(childFile, context);
            }
			file.delete();
		}
	}

	public static String stripUrlSuffix(String url) {
		int start = url.lastIndexOf("_");
		// With no underscore, the URL comes back whole, query string included, since this return
		// comes before the '?' handling.
		if (start < 0) {
            return url;
        }

		String suffix = url.substring(start + 1);
		// For a part after the last '_' of 32+ chars, drops 16 chars at offset 16, or for "DD.320"
		// URLs, a part of 35+ chars, at offset 19. The '_' itself is dropped too, then any query
		// string.
		if (suffix.length() >= (url.contains("DD.320") ? 35 : 32)) {
			if (url.contains("DD.320")) {
				suffix = suffix.substring(0, 19) + suffix.substring(35);
			} else {
				suffix = suffix.substring(0, 16) + suffix.substring(32);
			}

            url = url.substring(0, start).concat(suffix);
		}

		// Only text from the last '?' onward is cut, so any earlier '?' stays.
		int end = url.lastIndexOf("?");
		if (end < 0) {
            return url;
        }

		return url.substring(0, end);
	}

	public static void disableComponent(Context context, ComponentName component) {
		PackageManager packageManager = context.getPackageManager();
		packageManager.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	}

	public static void startServiceCompat(Context context, Intent intent) {
		// On Android 8.0 and later, the system expects the started service to call startForeground
		// promptly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(intent);
		} else {
			context.startService(intent);
		}
	}
}
