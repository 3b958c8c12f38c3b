/*
 * Displays a web page in a WebView, loading the address given in the intent_url extra. onCreate
 * runs four steps in order: findById normalises the address and finds views, onClickListener wires
 * the toolbar back and close, setWebSetting configures settings and the user agent, and
 * showWebView loads and installs clients. Each step uses what the earlier one set up. Only for
 * addresses starting with the server base URL does the agent carry the user id and a token.
 * JavaScript dialogs become native alert dialogs, downloads go to an outside viewer, and page
 * scripts can open in-app screens through a bridge named TDYYWebView.
 */
package com.quaravik.camera.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quaravik.camera.R;
import com.quaravik.camera.util.CommonUtils;
import com.quaravik.camera.util.FileNameUtil;
import com.quaravik.camera.util.HttpUtil;

/**
 * 内置网页
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
@SuppressLint("DefaultLocale")
public class WebViewActivity extends BaseActivityForPrivacy {
    protected WebView mWebView;
    private ProgressBar progressbar;
    private String mUrl;
    /**
     * Prefix placed before the arguments in getWebToken's input.
     */
    private static String WEB_KEY = "HzDfCxrZmTjJsLlHhHHzDfCxr=";
    private TextView top_tv_close;
    private static String LOCALIMGFILENAME = "webpic.jpg";
    private ValueCallback<Uri> mUploadFile;
    private ValueCallback<Uri[]> mUploadFileForAndroid5;
    private boolean mIsAndroid5;
    /**
     * Default agent read before any override; userAgentFor always appends to this value, so
     * suffixes never pile up across navigations.
     */
    private String mUserAgent;

    private void findById() {
        Intent intent = getIntent();
        mUrl = intent.getStringExtra("intent_url");
        mUrl = (mUrl == null) ? "" : mUrl;
        String lowerStr = mUrl.toLowerCase();

        if (!lowerStr.startsWith("http://") && !lowerStr.startsWith("https://") && !lowerStr.startsWith("ftp://")) {
            mUrl = "http://" + mUrl;
        }

        mWebView = (WebView) this.findViewById(R.id.webview);
        progressbar = (ProgressBar) this.findViewById(R.id.progressbar);
        // The left toolbar text is shown and acts as the back button.
        toolbar_tv_left.setVisibility(View.VISIBLE);
        top_tv_close = (TextView) this.findViewById(R.id.toolbar_tv_left1);

    }

    // The user id and its token go only to the app's own server; other sites get the plain agent.
    private String userAgentFor(String url) {
        // Agent layout is the default agent, then /ddtdyy/, the user id, a slash and
        // getWebToken(user id). The match is a plain prefix test on the address string.
        return url.startsWith(HttpUtil.getBaseUrl()) ? mUserAgent + "/ddtdyy/" + mUserId + "/" + getWebToken(mUserId) : mUserAgent;
    }

    private String getWebToken(String... args) {
        // Token input is WEB_KEY followed by each argument in order with no separator; the joined
        // string goes to FileNameUtil.encodeName, and with one argument it is WEB_KEY plus the
        // user id.
        StringBuffer sb = new StringBuffer();
        sb.append(WEB_KEY);
        for (String str : args) {
            sb.append(str);
        }

        return FileNameUtil.encodeName(sb.toString());
    }

    // 设置监听
    private void onClickListener() {
        toolbar_tv_left.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A synthetic back key-down is fed into onKeyDown, so this button acts like the
                // hardware back key: page history first, then finish.
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }
        });
        top_tv_close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Close finishes at once, whatever history the page has.
                WebViewActivity.this.finish();
            }
        });

    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setWebSetting() {
        WebSettings setting = mWebView.getSettings();

        // JavaScript must be on for the TDYYWebView bridge and the dialog hooks in showWebView to
        // be reached.
        setting.setJavaScriptEnabled(true);
        setting.setBuiltInZoomControls(true);
        setting.setSupportZoom(true);
        setting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        setting.setUseWideViewPort(true);
        setting.setLoadWithOverviewMode(true);
        setting.setSaveFormData(true);
        setting.setGeolocationEnabled(true);

        setting.setDomStorageEnabled(true);
        // LOAD_NO_CACHE makes the WebView load pages from the network instead of its cache.
        setting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Must stay before the next line, or the stored default would already carry the suffix.
        mUserAgent = setting.getUserAgentString();
        setting.setUserAgentString(userAgentFor(mUrl));

        mWebView.requestFocus();

        mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
    }

    private void showWebView() {
        mWebView.loadUrl(mUrl);
        // Page scripts call JsInterface methods as TDYYWebView.<name>().
        mWebView.addJavascriptInterface(new JsInterface(this), "TDYYWebView");
        mWebView.setWebViewClient(new WebViewClient() {

            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                String lowerStr = url.toLowerCase();

                // Web schemes stay in the WebView: the agent is switched for the new address, mUrl
                // is updated and false lets the WebView load it. Any other scheme returns true and
                // is not loaded at all.
                if (lowerStr.startsWith("http://") || lowerStr.startsWith("https://") || lowerStr.startsWith("ftp://")) {
                    view.getSettings().setUserAgentString(userAgentFor(url));
                    mUrl = url;
                    return false;
                } else {
                    return true;
                }
            }

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                pageFinished(view, url);
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                                     final JsResult result) {
                // The message appears in a native dialog, but the result is confirmed at once, so
                // the script goes on without waiting for the user.
                AlertDialog.Builder b = CommonUtils.createAlertDialogBuilder(mContext);
                b.setTitle(R.string.tip).setMessage(message)
                        .setPositiveButton(R.string.confirm, null);
                // This key listener consumes every key, including back, so keys cannot close the
                // dialog.
                b.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode,
                                         KeyEvent event) {
                        return true;
                    }
                });
                b.create().show();
                result.confirm();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url,
                                       String message, final JsResult result) {
                // The script's result stays pending until the user picks; confirm and cancel map
                // to result.confirm and result.cancel, and a cancelled dialog also cancels.
                AlertDialog.Builder b = CommonUtils.createAlertDialogBuilder(mContext);
                b.setTitle(R.string.tip)
                        .setMessage(message)
                        .setPositiveButton(R.string.confirm,
                                new AlertDialog.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        result.confirm();
                                    }
                                })
                        .setNeutralButton(R.string.cancel,
                                new android.content.DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        result.cancel();
                                    }
                                });
                b.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                });

                b.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode,
                                         KeyEvent event) {
                        return true;
                    }
                });

                b.create().show();
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message,
                                      String defaultValue, final JsPromptResult result) {
                AlertDialog.Builder b = CommonUtils.createAlertDialogBuilder(mContext);
                b.setTitle(R.string.tip).setMessage(message);

                // The single-line field starts with the script's default value, and confirm
                // returns whatever text it holds then.
                final EditText et = new EditText(view.getContext());
                et.setSingleLine();
                et.setText(defaultValue);
                b.setView(et).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        result.confirm(et
                                .getText().toString());
                    }
                }).setNeutralButton(R.string.cancel,
                        new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                result.cancel();
                            }
                        });

                b.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode,
                                         KeyEvent event) {
                        return true;
                    }
                });

                b.create().show();
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the bar hides; any lower value shows it again if hidden and updates it.
                if (newProgress == 100) {
                    progressbar.setVisibility(View.GONE);
                } else {
                    if (progressbar.getVisibility() == View.GONE) {
                        progressbar.setVisibility(View.VISIBLE);
                    }
                    progressbar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // The toolbar title follows the current page's title.
                toolbar_title.setText(title);
            }

        });

        mWebView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype, long contentLength) {
                Uri uri = Uri.parse(url);
                // Downloads are handed to another app as a view request for the URL; if none can
                // handle it, the exception is printed and nothing happens.
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        findById();
        onClickListener();
        setWebSetting();
        mWebView.setVisibility(View.VISIBLE);
        showWebView();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key-down is handled and consumed here; every other key goes to the
        // superclass.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                finish();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    protected void pageFinished(WebView view, String url) {
        // The close button appears once there is history to go back through, and nothing here
        // hides it again.
        if (mWebView.canGoBack()) {
            top_tv_close.setVisibility(View.VISIBLE);
        }
    }

    private class JsInterface {
        private Context mContext;

        public JsInterface(Context context) {
            this.mContext = context;
        }

        @JavascriptInterface
        public void MsBoard() {
            Intent intent = new Intent(mContext, MsgBoardActivity.class);
            startActivity(intent);
        }

        @JavascriptInterface
        public void MsSend() {
            Intent intent = new Intent(mContext, AdviceActivity.class);
            startActivity(intent);
        }

        @JavascriptInterface
        public void MsShare(String desValue, String urlValue) {
            Intent intent_share = new Intent(android.content.Intent.ACTION_SEND);
            intent_share.setType("text/plain");
            intent_share.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share));
            // desValue and urlValue are joined by two spaces, so "Hi" and "u" give "Hi  u"; the
            // chooser title is share_to.
            intent_share.putExtra(Intent.EXTRA_TEXT, desValue + "  " + urlValue);
            intent_share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(Intent.createChooser(intent_share, getResources().getString(R.string.share_to)));
        }

        @JavascriptInterface
        public void MsVip() {
            Intent intent = new Intent(mContext, VIPCenterFragmentActivty.class);
            startActivity(intent);
        }
    }

}
