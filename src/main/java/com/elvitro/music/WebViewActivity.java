package com.elvitro.music;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ClientCertRequest;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.elvitro.Util.DownPicUtil;
import com.elvitro.Util.LogG;
import com.elvitro.Util.PreferencesHelper;
import com.elvitro.Util.SavePictureInterface;
import com.elvitro.Util.ShareUtils;
import com.elvitro.Util.ToastUtil;
import com.elvitro.music.util.ListUtil;
import com.elvitro.nursery.R;
import com.elvitro.unity.UnityPlayerActivity;
import com.elvitro.unity.UnityUtil;
import com.elvitro.xlogger.xlog.XLog;
import com.pingplusplus.android.Pingpp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnGlobalLayoutListener so that onCreate can register it on the content view; after
 * the first layout has run, every later layout pass re-applies the hidden system bars.
 */
public class WebViewActivity extends AppCompatActivity implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Set in onCreate and used by nearly every listener and bridge, so none of them may run before
     * onCreate has finished.
     */
    public WebView webView;
    /**
     * Taken from the "url" extra; besides the first load, finish() appends "&reason=" to it for
     * the purchase feedback sent to Unity.
     */
    public String webUrl;
    /**
     * From the "cookie" extra; when it is non-empty it is written into CookieManager before each
     * http page that shouldOverrideUrlLoading loads itself.
     */
    public String mCookie;//用户的cookie


    //检查电话权限
    public static final int PERMISSION_REQUEST = 111;
    /**
     * Preferences key read with default true and set to false right after the first request, so a
     * denial without rationale is not asked again.
     */
    public final String CALL_PERMISSION_FLAG = "first_ask_callphone_flag";
    public final String prefix = "elvitro://item?id=";
    public final String telPf = "tel:";
    /**
     * The URL prefixes below are tested in shouldOverrideUrlLoading; alipaysPf is matched anywhere
     * in the URL with contains, the others only at the start.
     */
    public final String taobaoPf = "tbopen://";
    public final String payPf = "pay://";
    public final String openPf = "open://";
    public final String alipaysPf = "alipays://platformapi";


    /**
     * Receives the downloaded file path from DownPicUtil; an empty path is ignored, and only a
     * file that really exists is reported and passed on to handler for gallery registration.
     */
    public SavePictureInterface mSavedImpl = new SavePictureInterface() {
        @Override
        public void onSaved(String path) {
            if (!TextUtils.isEmpty(path)) {
                LogG.dv(path);
                File file = new File(path);
                LogG.dv(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath());
                if (file.exists()) {
                    ToastUtil.shortToast(WebViewActivity.this, "保存成功");
                    Message msg = Message.obtain();
                    msg.obj = path;
                    // msg.obj carries the absolute path; handler splits it to get the display
                    // name.
                    handler.sendMessage(msg);
                } else {
                    LogG.dv("DownLoad_________________Err");
                }
            }
        }
    };
    /**
     * Replaced in onCreate by DCIM/AIMusic under external storage; used both as the download
     * folder and in the saved-image toast.
     */
    public String savePicturePath = "AIMusic";
    public String amount = "";
    public String channel = "";
    public String goodsId = "";
    public String result_url = "";

    /**
     * Bound only by initTestCode.
     */
    public Button btA;
    public Button btV;
    public Button btH;




    /**
     * Goes through the overridden finish(), so closing also sends the Unity close notification.
     */
    public View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };


    /**
     * Steps back in page history or closes; unlike the hardware back key in onKeyDown, it does not
     * re-apply the previous page's orientation.
     */
    public View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
        }
    };

    public View.OnClickListener refreshListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            webView.reload();
        }
    };


    public enum ShareType {
        URL, IMAGE, WEBIMAGE
    }

    /**
     * Shares the URL and title captured by onPageFinished, with share type 22 passed through to
     * ShareUtils; both fields stay null until a page has finished.
     */
    public View.OnClickListener shareListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ShareUtils.ShareUrl(_webUrl, _webTitle, 22
                    , WebViewActivity.this, platformActionListener);
        }
    };

    /**
     * 轻触（按下与抬起位置相近）时切换标题栏的显示
     */
    public View.OnTouchListener onWebViewTouch = new View.OnTouchListener() {
        // Records the down point and, on up, treats a move under 24 px on both axes as a tap that
        // toggles the bar. Returning false leaves the event to the WebView, so scrolling, links
        // and the long-press listener keep working.
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            int x = (int) event.getX();
            int y = (int) event.getY();

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // Stored in fields because ACTION_DOWN and ACTION_UP arrive in separate calls.
                    lastX = x;
                    lastY = y;
                    break;
                case MotionEvent.ACTION_UP:
                    if (checkRect(lastX, lastY, x, y)) {
                        showHiddenBar();
                    }
                    break;

            }
            return false;
        }
    };

    /**
     * Toggles the bar now and schedules delayRun to toggle it back 3601 ms later. removeCallbacks
     * first makes repeated taps restart the timer instead of stacking toggles: a tap at 0 ms shows
     * the bar, and it hides again at 3601 ms unless another tap comes sooner.
     */
    public void showHiddenBar() {
        vbar.removeCallbacks(delayRun);
        if (vbar.getVisibility() == View.VISIBLE) {
            vbar.setVisibility(View.GONE);
        } else
            vbar.setVisibility(View.VISIBLE);
        vbar.postDelayed(delayRun, 3601);
    }

    /**
     * Flips visibility rather than forcing GONE, so it undoes whichever change showHiddenBar made.
     */
    public Runnable delayRun = new Runnable() {
        @Override
        public void run() {
            if (vbar.getVisibility() == View.VISIBLE) {
                vbar.setVisibility(View.GONE);
            } else
                vbar.setVisibility(View.VISIBLE);
        }
    };


    /**
     * Down-event coordinates kept for comparison on the matching up event.
     */
    public int lastX;
    public int lastY;

    /**
     * Compares the gaps between the absolute coordinates against 24 on each axis. Down (100,200)
     * and up (110,215) give gaps 10 and 15, a tap; up at (130,200) gives 30 on x, not a tap.
     */
    public boolean checkRect(int x, int y, int ex, int ey) {
        int areax = 24;
        int areay = 24;
        return Math.abs(Math.abs(x) - Math.abs(ex)) < areax &&
                Math.abs((Math.abs(y) - Math.abs(ey))) < areay;
    }

    public static boolean checkAliPayInstalled(Context context) {
        Uri uri = Uri.parse("alipays://platformapi/startApp");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        ComponentName componentName = intent.resolveActivity(context.getPackageManager());
        return componentName != null;
    }

    /**
     * Mode 0 keeps the close button; the other overload lets callers choose a mode, and only mode
     * 1 enables the purchase feedback in finish().
     */
    public static Intent newInstance(Context context, String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("mode", 0);
        return intent;
    }

    public static Intent newInstance(Context context, String url, int mode) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("mode", mode);
        return intent;
    }

    /**
     * Only image or image-link hits open the save dialog; confirming downloads the hit's extra
     * (the image URL) into savePicturePath. Always returning true consumes the long press, so the
     * WebView's own long-press handling does not run.
     */
    public View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            // Kept in a field because the dialog's confirm button reads it later, after this
            // method has returned.
            hitTestResult = webView.getHitTestResult();
            if (hitTestResult.getType() == WebView.HitTestResult.IMAGE_TYPE ||
                    hitTestResult.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(WebViewActivity.this);
                dialog.setTitle("保存图片");
                dialog.setTitle("是否下载图片到本地");
                dialog.setCancelable(true);
                dialog.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String uri = hitTestResult.getExtra();
                        if (!TextUtils.isEmpty(uri)) {
                            DownPicUtil.downPic(uri, savePicturePath, mSavedImpl);
                        }
                    }
                });
                dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                dialog.create().show();
            }
            return true;
        }
    };
    public View vClose;
    public View vReresh;
    public View vBack;
    public View vShare;
    public View vbar;
    public myWebViewClient mWebViewClient;
    public WebView.HitTestResult hitTestResult;

    /**
     * Created on the main thread with the activity, so it runs there. It inserts the saved file
     * into MediaStore under its last path segment, e.g. ".../DCIM/AIMusic/a.png" gives "a.png",
     * then broadcasts a media scan for the same file.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String fileName = (String) msg.obj;
            String[] names = fileName.split("/");
            String fname = names[names.length - 1];
            try {
                MediaStore.Images.Media.insertImage(getApplicationContext().getContentResolver(), fileName, fname, null);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            getApplicationContext()
                    .sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.parse("file://" + fileName)));
            ToastUtil.shortToast(WebViewActivity.this,"图片已保存到:"+savePicturePath);
        }
    };

    /**
     * Drops session cookies, then stores the cookie string for the URL's host and syncs it, so the
     * next load of that host carries it.
     */
    private void syncCookie(String url, String cookie) {
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        cookieManager.removeSessionCookie();
        cookieManager.setCookie(getDomain(url), cookie);
        Log.d("====================", "syncCookie: " + getDomain(url));
        CookieSyncManager.getInstance().sync();
    }

    private String getDomain(String url) {
        url = url.replace("http://", "").replace("https://", "");
        if (url.contains("/")) {
            url = url.substring(0, url.indexOf('/'));
        }
        return url;
    }

    /**
     * Reads the "node" query parameter: "horizontal" gives sensor landscape and "auto" gives
     * sensor rotation. Anything else, a missing parameter, or a parse failure gives portrait, e.g.
     * "...?node=AUTO" gives setAuto because the match ignores case.
     */
    public void adjustOrientation(String url) {
        Uri uri;
        String mode = "";
        try {
            uri = Uri.parse(url);
            mode = uri.getQueryParameter("node");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if ("horizontal".equalsIgnoreCase(mode)) {
            setHorizontal();
        } else if ("auto".equalsIgnoreCase(mode)) {
            setAuto();
        } else if ("vertical".equalsIgnoreCase(mode)) {
            setVertical();
        } else {
            setVertical();
        }
    }

    /**
     * An empty number is ignored. On Android M and later a denied permission is requested only
     * when a rationale is due or on the very first ask. The call itself is placed only when
     * permission is already granted (or before M), so a call that triggers the request places no
     * call.
     */
    public void callTelephone(String str) {
        if (TextUtils.isEmpty(str)) {
            return;
        }
        boolean isFirst = PreferencesHelper.getInstance().getBoolean(CALL_PERMISSION_FLAG, true);
        //检查权限
        boolean canCall = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean needRequest = false;
            int checkCallPhonePermission = checkSelfPermission(Manifest.permission.CALL_PHONE);
            if (checkCallPhonePermission == PackageManager.PERMISSION_DENIED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE)) {
                    needRequest = true;
                } else if (isFirst) {
                    needRequest = true;
                }
            } else {
                canCall = true;
            }
            if (needRequest) {
                PreferencesHelper.getInstance().putBoolean(CALL_PERMISSION_FLAG, false);
                requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, PERMISSION_REQUEST);
            }

        } else {
            canCall = true;
        }
        if (canCall) {
            Uri uri = Uri.parse(telPf + str);
            Intent it = new Intent(Intent.ACTION_CALL, uri);
            try {
                startActivity(it);
            } catch (SecurityException eeee) {
            }
        }

    }

    /**
     * Only warns with a toast when the payment app for the "alipay" or "wx" channel is not found;
     * the caller starts the payment either way.
     */
    public void checkInstall(String channel) {
        if ("alipay".equalsIgnoreCase(channel)) {
            boolean appInstalled = isAppInstalled("com.eg.android.AlipayGphone");
            if (!appInstalled) {
                ToastUtil.shortToast(this, "请确认您是否已经安装支付宝");
            }
        }

        if ("wx".equalsIgnoreCase(channel)) {
            boolean appInstalled = isAppInstalled("com.tencent.mm");
            if (!appInstalled) {
                ToastUtil.shortToast(this, "请确认您是否已经安装微信");
            }
        }

    }

    @SuppressLint("SetJavaScriptEnabled")
    public class myWebViewClient extends WebViewClient {
        @Override
        public void onLoadResource(WebView view, String s) {
            super.onLoadResource(view, s);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.contains(alipaysPf)) {
                if (checkAliPayInstalled(WebViewActivity.this)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
                // Returns true even when no handler exists, so the link is silently dropped.
                return true;
            } else if (url.startsWith(taobaoPf)) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    Log.e("", "TaobaoActivityNotFoundException_________");
                }
                return true;
            } else if (url.startsWith(openPf)) {
                String param = url.substring(openPf.length());
                String decodeJson = URLDecode(param);
                LogG.dv(decodeJson);
                finish();
                UnityPlayerActivity.instance.openUnity(decodeJson);
                return true;
            } else if (url.startsWith(payPf)) {
                // The payload is Base64 text that decodePay turns into payment JSON; if the result
                // is empty this branch does not return, and control falls to the cookie sync and
                // loadUrl below.
                String param = url.substring(payPf.length());
                Log.e("CallPay", param);
                String decodeJson = decodePay(param);
                if (!TextUtils.isEmpty(decodeJson)) {
                    JSONObject json = null;
                    try {
                        json = new JSONObject(decodeJson);
                        int i = json.getInt("amount");
                        // The JSON amount is in hundredths: 1999 becomes 19.99f and the string
                        // "19.99".
                        amount = "" + ((float) i * 1.0f / 100.0f);
                        channel = json.getString("channel");
                        result_url = json.getString("result_url");
                        // goodsId is the first entry of the first inner array: "goods":[["g1",2]]
                        // gives "g1".
                        JSONArray array = json.getJSONArray("goods");
                        if (null != array && array.length() > 0) {
                            JSONArray tmp = array.getJSONArray(0);
                            goodsId = tmp.getString(0);
                        }
                        checkInstall(channel);
                    } catch (Exception eee) {
                        eee.printStackTrace();
                    }
                    // Pingpp reports the outcome through onActivityResult with
                    // Pingpp.REQUEST_CODE_PAYMENT.
                    Pingpp.createPayment(WebViewActivity.this, decodeJson);
                    return true;
                }
            } else if (url.startsWith(prefix)) {
                UnityUtil.toastMsg("正在启动淘宝...");
                String itemId = url.substring(prefix.length());
                LogG.dv("OpenItem___" + itemId);
                launchTaobao(itemId);
                return true;
            } else if (url.endsWith(".apk")) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                return true;
            } else if (url.startsWith(telPf)) {
                callTelephone(url.substring(telPf.length()));
                return true;
            } else if (url.contains("youzan.com")){
                Intent intent = new Intent();
                intent.setClass(WebViewActivity.this, YouzanWebViewActivity.class);
                Bundle bundle = getIntent().getExtras();
                intent.putExtra("url", url);
                intent.putExtra("cookie", bundle.getString("cookie"));
                startActivity(intent);
                finish();
                return true;
            } else {
                // Schemes not matched above and not starting with "http" are dropped; http(s)
                // pages first set the orientation from their "node" parameter.
                if (!url.startsWith("http")) return true;
                adjustOrientation(url);
            }
            if (!TextUtils.isEmpty(mCookie)) {
                syncCookie(url, mCookie);
            }
            // Loading here ourselves and returning true keeps the cookie sync and orientation step
            // ahead of every intercepted http load.
            webView.loadUrl(url);
            return true;
        }


        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            XLog.e("url:" + url);
            _webTitle = view.getTitle();
            _webUrl = url;
            if (url.contains("youzan.com")){
                vShare.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
            LogG.dv(host);
        }

        @Override
        public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
            super.onReceivedClientCertRequest(view, request);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                LogG.dv(request.getHost());
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int Version = Build.VERSION.SDK_INT;
            super.onReceivedError(view, request, error);
            String desc = null;
            int errCode = -1;
            if (null != request) {
                if (Version >= Build.VERSION_CODES.LOLLIPOP) {
                    LogG.dv(request.getUrl().toString());
                }
            }
            if (null != error) {
                if (Version >= Build.VERSION_CODES.M) {
                    desc = error.getDescription().toString();
                }
                if (Version >= Build.VERSION_CODES.M) {
                    errCode = error.getErrorCode();
                }
                LogG.dv("desc: " + desc + "  errCode :" + error);
            }
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);//隐藏状态栏
        setHideVirtualKey(getWindow());
        setContentView(R.layout.activity_web_view);

        webView = (WebView) findViewById(R.id.web_view);
        vBack = findViewById(R.id.fl_back);
        vClose = findViewById(R.id.fl_close);
        vReresh = findViewById(R.id.fl_refresh);
        vShare = findViewById(R.id.fl_share);
        vbar = findViewById(R.id.bar);


        mCookie = getIntent().getStringExtra("cookie");
        webUrl = getIntent().getStringExtra("url");
        webMode = getIntent().getIntExtra("mode", 0);

        userAgent = webView.getSettings().getUserAgentString();
        userAgent = userAgent + "/" + getPackageName() + "/" + "Android/" + UnityUtil.getVersionName()+" kdtUnion_YOUR_YOUZAN_APP_ID";
        webView.getSettings().setUserAgentString(userAgent);
        LogG.dv("ua____________" + webView.getSettings().getUserAgentString());


        // With no "url" extra nothing is loaded and the view stays blank.
        if (!TextUtils.isEmpty(webUrl))
            webView.loadUrl(webUrl);


        mWebViewClient = new myWebViewClient();
        vClose.setOnClickListener(closeListener);
        vReresh.setOnClickListener(refreshListener);
        vBack.setOnClickListener(backListener);
        // Any non-zero mode hides the close button, leaving the back button and back key as the
        // ways out.
        if (webMode>0){vClose.setVisibility(View.GONE);}

        // Hidden until onPageFinished sees a matching URL.
        vShare.setVisibility(View.GONE);
        vShare.setOnClickListener(shareListener);


        webView.setWebViewClient(mWebViewClient);
        webView.setHorizontalScrollBarEnabled(false);//水平不显示小方块
        webView.setVerticalScrollBarEnabled(false); //垂直不显示小方块
        WebSettings webSettings = webView.getSettings();
        webSettings.setDisplayZoomControls(false);
        // Every page load goes to the network rather than the HTTP cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setJavaScriptEnabled(true); //启用支持javascript
        webSettings.setSaveFormData(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true); //将图片调整到适合webview的大小

        webView.getSettings().setDomStorageEnabled(true); // 开启 DOM storage API 功能
        webView.getSettings().setAllowFileAccess(true);    //设置可以访问文件
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);//设置弹出窗口JS
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // HTTPS pages may not load HTTP subresources.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        webView.setOnLongClickListener(longClickListener); // 添加长按图片监听
        // Page scripts reach these objects as window.PINGPP_ANDROID, window.PayFeedBack and
        // window.WebShare; their methods run on a WebView thread, not the UI thread.
        webView.addJavascriptInterface(new JSInterfaceOnlyData(), "PINGPP_ANDROID");
        webView.addJavascriptInterface(new TestJSInterface(), "PayFeedBack");
        webView.addJavascriptInterface(new ShareJSInterface(), "WebShare");
        webView.setDownloadListener(new MyWebViewDownLoadListener());

        webView.setWebChromeClient(new myWebChromeClient());


        // Clears payment fields left in this instance; result_url is not cleared here.
        amount = "";
        channel = "";
        goodsId = "";

        savePicturePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath()
                + File.separator + "AIMusic";

        //获取Activity的根view
        final View rootView = findViewById(android.R.id.content);
        if (null != rootView) {
            LogG.dv("content_______________________");
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    mLayoutComplete = true;
                    LogG.dv("content 布局完成");
                }
            });
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        } else {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    mLayoutComplete = true;
                    LogG.dv("webView 布局完成");
                }
            });
            webView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }
    }

    @Override
    public void onGlobalLayout() {
        if (!mLayoutComplete) {
            return;
        }
        onNavigationBarStatusChanged();
    }

    public void onNavigationBarStatusChanged() {
        setHideVirtualKey(getWindow());
    }

    @SuppressLint("AddJavascriptInterface")
    public class JSInterfaceOnlyData {

        @JavascriptInterface
        public void hello(String msg) {
            ToastUtil.longToast(WebViewActivity.this, msg);
        }

        @JavascriptInterface
        public void callPay(String json) {
            Log.e("CallPay", json);
            if (!TextUtils.isEmpty(json))
                Pingpp.createPayment(WebViewActivity.this, json);
        }
    }

    /**
     * Page scripts pick an overload by argument count: share(path, type), share(str, type,
     * shareType) or share(str, type, shareType, title).
     */
    public class ShareJSInterface {

        @JavascriptInterface
        public void share(String path, int type) {
            LogG.dv("share_______" + path);
            WebViewActivity.this.share(path, type);
        }

        @JavascriptInterface
        public void shareWebImage(String data) {
            LogG.dv("share_______" + data);
            WebViewActivity.this.shareWebImage(data);
        }

        @JavascriptInterface
        public void share(String str, int type, int shareType) {
            LogG.dv("share__Type: " + shareType + "_____" + str);
            WebViewActivity.this.share(str, type, shareType);
        }

        @JavascriptInterface
        public void share(String str, int type, int shareType, String actionbartitle) {
            LogG.dv("share__Type: " + shareType + "_____" + str);
            WebViewActivity.this.share(str, type, shareType, actionbartitle);
        }
    }


    @SuppressLint({"AddJavascriptInterface", "JavascriptInterface"})
    public class TestJSInterface {

        @JavascriptInterface
        public void hello(String msg) {
            ToastUtil.longToast(WebViewActivity.this, msg);
        }


        @JavascriptInterface
        public void shareWebImage(String data) {
            LogG.dv("share_______" + data);
            WebViewActivity.this.shareWebImage(data);
        }


        @JavascriptInterface
        public void openUnity(String url) {
            LogG.dv("openUnity_______" + url);
            finish();
            UnityPlayerActivity.instance.openUnity(url);
        }

        @JavascriptInterface
        public void onPaySuccess(String url) {
            //网站支付会返回结果
            finish();
            UnityPlayerActivity.payResultToUnity(url);
        }

        @JavascriptInterface
        public void onBuyClick(String url) {
            //网站点击购买接受回调
            isBuyClick = true;
        }


        @JavascriptInterface
        public void shareUrl(String url) {
            share(url, 1);
        }
    }

    /**
     * Decodes as UTF-8, with "+" becoming a space; "%7B%22a%22%3A1%7D" gives {"a":1}. Returns ""
     * on failure.
     */
    public String URLDecode(String str) {
        String deUrl = "";
        try {
            deUrl = URLDecoder.decode(str, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogG.dv(deUrl);
        return deUrl;
    }

    public String decodePay(String str) {
        String decodeStr = "";
        try {
            byte[] decodeParam = Base64.decode(str, Base64.DEFAULT);
            String tm = new String(decodeParam);
            decodeStr = URLDecoder.decode(tm, "UTF-8");
            decodeStr = URLDecoder.decode(decodeStr, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogG.re(decodeStr);
        return decodeStr;
    }

    /**
     * Posts to the main looper because the share callbacks may arrive on another thread.
     * Completion also calls the page's callJSShareCompleted(). Unity's onShared gets "0" for done,
     * "2" for error and "3" for cancel, each only while UnityPlayerActivity.instance is set.
     */
    public PlatformActionListener platformActionListener = new PlatformActionListener() {
        @Override
        public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
            new Handler(getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Log.i("", "Share______________onComplete");
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl("javascript:" + "callJSShareCompleted()");
                        }
                    });
                    UnityPlayerActivity o = UnityPlayerActivity.instance;
                    if (o != null) {
                        UnityPlayer.UnitySendMessage("NativeBridgeHelper", "onShared", 0 + "");
                    }
                }
            });
        }

        @Override
        public void onError(Platform platform, int i, final Throwable throwable) {
            LogG.re("Share Err " + i);
            throwable.printStackTrace();
            new Handler(getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    UnityUtil.toastMsg(R.string.share_error);
                    UnityPlayerActivity o = UnityPlayerActivity.instance;
                    if (o != null) {
                        UnityPlayer.UnitySendMessage("NativeBridgeHelper", "onShared", 2 + "");
                    }
                }
            });
        }

        @Override
        public void onCancel(Platform platform, int i) {
            LogG.re("Share Err\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014" + i);
            new Handler(getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    UnityUtil.toastMsg(R.string.cancel);
                    UnityPlayerActivity o = UnityPlayerActivity.instance;
                    if (o != null) {
                        UnityPlayer.UnitySendMessage("NativeBridgeHelper", "onShared", 3 + "");
                    }

                }
            });
        }
    };


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String result;
        if (requestCode == Pingpp.REQUEST_CODE_PAYMENT) {
            if (resultCode == RESULT_OK) {
                /*处理返回值
                 * “success”   - 支付成功
                 * “cancel”    - 取消支付
                 * 其他         - 支付失败
                 */
                String payresult = data.getExtras().getString("pay_result");
                String extra_msg = data.getExtras().getString("extra_msg");
                String error_msg = data.getExtras().getString("error_msg");
                LogG.re("ActivityResult______________________" + payresult + " ex: " + extra_msg + " err" + error_msg);
                if (payresult.equalsIgnoreCase("success")) {
                    // 支付成功
                    reason = 0;
                    result = "" + reason;
                    // Once true it stays true, so finish() skips the purchase feedback for the
                    // rest of this screen.
                    isBuySucces = true;

                } else if (payresult.equalsIgnoreCase("cancel")) {
                    reason = 5;
                    result = "" + reason;
                } else {
                    reason = -1;
                    result = "" + reason;
                    ToastUtil.longToast(WebViewActivity.this, "支付结果: " + payresult + "错误信息:" + error_msg);
                }
                if (!TextUtils.isEmpty(amount) && !TextUtils.isEmpty(channel)) {
                    result = result + "-" + amount + "-" + channel;
                    if (!TextUtils.isEmpty(goodsId))
                        result = result + "-" + goodsId;
                }
                LogG.dv("pay___________" + result);
                if (isBuySucces) {
                    XLog.e("payresult_url:" + result_url);
                    if (TextUtils.isEmpty(result_url)) {
                        UnityPlayerActivity.payResultToUnity(result);
                        finish();
                    } else {
                        String[] st = result_url.split("#");
                        String this_url = "";
                        for (int i = 0; i < st.length; i++) {
                            if(i == 0){
                                this_url = this_url + st[i];
                                this_url = this_url + "?time="+System.currentTimeMillis();
                            }else {
                                this_url = this_url + "#" + st[i];
                            }

                        }
                        webView.loadUrl(this_url);
                        if (reason == 0)
                            UnityPlayerActivity.h5payResultToUnity(result);
                    }

                }

                // Returning here keeps a payment result out of the file-chooser branch below.
                return;
            } else if (resultCode == RESULT_CANCELED) {
                // A cancelled payment activity only shows a toast; reason and the Unity state are
                // left unchanged.
                ToastUtil.shortToast(WebViewActivity.this, "用户取消");
            }
        }
        // Any non-OK result hands null to the pending callback so the page's file input is
        // released; OK results are parsed by the standard FileChooserParams helper.
        if (TAKE_PICTURE_REQUEST_CODE == requestCode) {
            if (RESULT_OK != resultCode) {
                resetWebSelectImageCallBack();
                return;
            }
            if (null != filePathCallback) {
                filePathCallback.onReceiveValue(
                        WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                filePathCallback = null;
            }
        }
    }

    /**
     * These three setters are the orientation targets chosen by adjustOrientation and the test
     * buttons.
     */
    public void setVertical() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public void setHorizontal() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    public void setAuto() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView != null) {

                if (webView.canGoBack()) {
                    //后退前按上一页的地址调整屏幕方向
                    try {
                        WebBackForwardList forwardList = webView.copyBackForwardList();
                        int index = forwardList.getCurrentIndex();
                        if (forwardList.getSize() > 1) {
                            WebHistoryItem historyItem = forwardList.getItemAtIndex(index - 1);
                            String url = historyItem.getUrl();
                            LogG.dv("Goback______________" + index + "_______" + url);
                            adjustOrientation(url);
                        }
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                    webView.goBack();
                    return true;
                } else {
                    finish();
                    return false;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
        if (isBuySucces == false && webMode == 1 && isBuyClick) {
            String feedback = webUrl + "&reason=" + reason;
            UnityPlayerActivity.payFeedbackToUnity(feedback);
        }
        UnityPlayerActivity.instance.mUnityPlayer.UnitySendMessage("NativeBridgeHelper", "OnWebViewClosed", "");
    }


    /**
     * Last finished page's URL and title, used by shareListener.
     */
    public String _webUrl;
    public String _webTitle;

    /**
     * Type 0 shares a URL with the caller's title; any other type shares an image, with shareType
     * passed through to ShareUtils.
     */
    public void share(String str, int type, int shareType, String actionbartitle) {
        if (type == 0) {
            ShareUtils.ShareUrl(str, actionbartitle, shareType, this, platformActionListener);
        } else {
            ShareUtils.ShareImage(str, shareType, this, platformActionListener);
        }
    }

    /**
     * Same as the four-argument form, but URL shares use the fixed title "AI音乐学院".
     */
    public void share(String str, int type, int shareType) {
        if (type == 0) {
            ShareUtils.ShareUrl(str, "AI音乐学院", shareType, this, platformActionListener);
        } else {
            ShareUtils.ShareImage(str, shareType, this, platformActionListener);
        }
    }

    /**
     * Type 0 shares an existing local file as image/png (a missing file is ignored), type 1 shares
     * text, type 2 treats the string as a data URL; other types do nothing.
     */
    public void share(final String path, int type) {
        if (type == 0) {
            File file = new File(path);
            if (!file.exists()) {
                return;
            }
            Uri uri = Uri.fromFile(file);
            Intent sharingIntent = new Intent();
            sharingIntent.setAction(Intent.ACTION_SEND);
            sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
            sharingIntent.setType("image/png");
            startActivity(Intent.createChooser(sharingIntent, "分享"));

        } else if (type == 1) {
            Intent sharingIntent = new Intent();
            sharingIntent.setAction(Intent.ACTION_SEND);
            sharingIntent.putExtra(Intent.EXTRA_TEXT, path);
            sharingIntent.setType("text/plain");
            startActivity(Intent.createChooser(sharingIntent, "分享"));
        } else if (type == 2) {
            //传递data:image/png;base64,开头的一串数据到此
            String data = path;
            shareWebImage(data);
        }
    }

    /**
     * Decodes the data URL to a bitmap, saves it as a PNG named "Musiclass_" plus a yyyyMMddHHmmss
     * stamp, then shares the saved file through share(path, 0). tt only times each step for the
     * logs.
     */
    public void shareWebImage(final String data) {
        if (TextUtils.isEmpty(data)) {
            return;
        }
        try {
            tt = System.currentTimeMillis();
            ToastUtil.longToast(WebViewActivity.this, "正在生成分享图片");
            Bitmap b = webData2bitmap(data);
            LogG.re("webData2bitmap____________________" + (System.currentTimeMillis() - tt));
            tt = System.currentTimeMillis();
            if (null != b) {
                String imagePath = save2Album(b
                        , "Musiclass_"
                                + new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date()) + ".png");
                LogG.re("save2Album____________________" + (System.currentTimeMillis() - tt));
                tt = System.currentTimeMillis();
                if (!TextUtils.isEmpty(imagePath)) {
                    ToastUtil.longToast(WebViewActivity.this, "生成分享图片成功，正在启动分享");
                    share(imagePath, 0);
                    LogG.re("share____________________" + (System.currentTimeMillis() - tt));
                }
            } else {
                // A null bitmap means the bytes were not a decodable image.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.longToast(WebViewActivity.this, "生成分享图片异常");
                    }
                });
            }
        } catch (Exception ee) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.longToast(WebViewActivity.this, "生成分享图片失败");
                }
            });
            ee.printStackTrace();
        }

    }

    /**
     * Writes the bitmap as a PNG directly into the DCIM folder, not the AIMusic subfolder; the
     * quality of 100 has no effect for PNG. Returns the file path, or "" if writing failed.
     */
    public String save2Album(final Bitmap b, String fileName) {
        String imagePath = "";
        FileOutputStream fOut = null;
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), fileName);
        imagePath = file.getPath();
        try {
            fOut = new FileOutputStream(file);
            b.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();
            fOut.close();
        } catch (Exception e) {
            e.printStackTrace();
            imagePath = "";
        } finally {
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (Exception ex) {
                }
            }
        }
        return imagePath;

    }

    /**
     * Takes the text after the first comma as Base64: "data:image/png;base64,iVBOR..." decodes
     * "iVBOR...". BitmapFactory returns null when the bytes are not an image.
     */
    public Bitmap webData2bitmap(String data) {
        String[] img = data.split(",");
        byte[] bitmapArray;
        bitmapArray = Base64.decode(img[1], Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    /**
     * Called from onCreate and after each layout pass; from KitKat on it applies sticky immersive
     * fullscreen, and on older versions it also adds LOW_PROFILE.
     */
    public void setHideVirtualKey(Window window) {
        // Build.VERSION_CODES.KITKAT这个常量对应的版本是4.4（19）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN //全屏
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LOW_PROFILE
            );
        }
    }

    /**
     * Set by the runnable posted in onCreate; until then onGlobalLayout does nothing.
     */
    private boolean mLayoutComplete = false;
    /**
     * From the "mode" extra: non-zero hides the close button, and 1 enables the purchase feedback
     * in finish().
     */
    public int webMode = 0;

    @SuppressWarnings("all")
    public class myWebChromeClient extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            AlertDialog.Builder b = new AlertDialog.Builder(WebViewActivity.this);
            b.setMessage(message);
            b.setTitle("提示");
            b.setPositiveButton("OK", new AlertDialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    result.confirm();
                }
            });
            // The page's script waits until the alert is answered, either way.
            b.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    result.cancel();
                }
            });
            b.create().show();
            return true;
        }

        // 5.0上传图片
        @Override
        public boolean onShowFileChooser(
                WebView webView, ValueCallback<Uri[]> filePathCallback,
                FileChooserParams fileChooserParams) {

            if (null != WebViewActivity.this.filePathCallback) {
                WebViewActivity.this.filePathCallback.onReceiveValue(null);
                WebViewActivity.this.filePathCallback = null;
            }
            WebViewActivity.this.filePathCallback = filePathCallback;

            Intent intent = fileChooserParams.createIntent();
            intent.addCategory("android.intent.category.OPENABLE");

            try {
                startActivityForResult(intent, TAKE_PICTURE_REQUEST_CODE);
                return true;
            } catch (ActivityNotFoundException e) {
                return false;
            }
        }


    }

    /**
     * Shared between onShowFileChooser, onActivityResult and resetWebSelectImageCallBack; set back
     * to null after each hand-off so it is never answered twice.
     */
    public ValueCallback<Uri[]> filePathCallback = null;
    /**
     * Request code for the file chooser, checked in onActivityResult.
     */
    final static int TAKE_PICTURE_REQUEST_CODE = 5;

    /**
     * Answers a pending chooser with null and clears it.
     */
    private void resetWebSelectImageCallBack() {
        if (null != filePathCallback) {
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }
    }

    /**
     * Shows and wires the three test buttons: A sets auto rotation and launches the mini program,
     * H sets landscape, V sets portrait.
     */
    public void initTestCode() {
        btA = (Button) findViewById(R.id.btA);
        btV = (Button) findViewById(R.id.btV);
        btH = (Button) findViewById(R.id.btH);

        btA.setVisibility(View.VISIBLE);
        btV.setVisibility(View.VISIBLE);
        btH.setVisibility(View.VISIBLE);

        btA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAuto();
                openWXApp();
            }
        });
        btH.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setHorizontal();
            }
        });


        btV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setVertical();
            }
        });
    }

    /**
     * Builds a release-type mini-program launch request with a fixed login path and sends it
     * through the WXAPI created for this activity; the send result is ignored.
     */
    public void openWXApp() {
        IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = "YOUR_MINI_PROGRAM_ID";  // 填小程序原始id
        req.path = "pages/login/login?class=2";                        //拉起小程序页面的可带参路径，不填默认拉起小程序首页
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_RELEASE;// 可选打开 开发版，体验版和正式版
        api.sendReq(req);
    }

    /**
     * Tries a direct package lookup first; if that throws, scans every installed package,
     * comparing names without regard to case.
     */
    public boolean isAppInstalled(String packageName) {
        final PackageManager packageManager = getPackageManager();
        try {//先使用直接获取信息
            if (packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES) != null) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        //直接获取不到则使用，获取全包信息
        List<PackageInfo> pInfo = packageManager.getInstalledPackages(0);
        if (!ListUtil.isEmpty(pInfo)) {
            for (int i = 0; i < pInfo.size(); i++) {
                String appPackageName = pInfo.get(i).packageName;
                if (appPackageName.equalsIgnoreCase(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 启動qq聊天
     */
    public void launchQQ() {
        // Opened with ACTION_VIEW and no handler check, so startActivity throws
        // ActivityNotFoundException when nothing can open the link.
        String urlString = "mqqwpa://im/chat?chat_type=wpa&uin=123456789";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
        startActivity(intent);
    }


    /**
     * @param itemId 商品id
     */
    public void launchTaobao(String itemId) {
        // First tries the shop app's detail screen by explicit class, then launchTmall, then the
        // h5 page in a browser chooser; item "123" gives ".../detail.htm?id=123" as that last
        // resort.
        String h5Url = "http://h5.m.taobao.com/awp/core/detail.htm?id=" + itemId;
        String taobaoSchema = "taobao://item.taobao.com/item.htm?id=" + itemId;
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri content_url = Uri.parse(taobaoSchema);
        intent.setData(content_url);
        try {
            intent.setClassName("com.taobao.taobao",
                    "com.taobao.tao.detail.activity.DetailActivity");
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Log.e("", "TaobaoActivityNotFoundException_________");
            if (!launchTmall(itemId))
                launchWebBrowse(h5Url);//打开网页
        }
    }


    /**
     * @param itemId 商品id
     */
    public boolean launchTmall(String itemId) {
        // Returns true only when the explicit detail activity was started, so launchTaobao knows
        // whether to fall back to the browser.
        String tmallSchema = "tmall://tmallclient/?{\"action\":\"item:id=" + itemId + "\"}";
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri content_url = Uri.parse(tmallSchema);
        intent.setData(content_url);
        try {
            intent.setClassName("com.tmall.wireless",
                    "com.tmall.wireless.detail.ui.TMItemDetailsActivity");
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Log.e("", "TmallActivityNotFoundException_________");
        }
        return false;
    }

    /**
     * Wraps the view intent in a chooser titled "请选择浏览器".
     */
    public void launchWebBrowse(String itemUrl) {
        try {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            Uri content_url = Uri.parse(itemUrl);
            intent.setData(content_url);
            startActivity(Intent.createChooser(intent, "请选择浏览器"));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Log.e("", "ActivityNotFoundException_________");
        }
    }

    /**
     * Default user agent plus the suffix built in onCreate.
     */
    public String userAgent = "";
    public long tt;
    /**
     * Payment reason set in onActivityResult: 0 success, 5 cancel, -1 other; it stays 0 before any
     * payment result, and finish() appends it to the feedback URL.
     */
    public int reason = 0;
    public boolean isBuySucces = false;
    public boolean isBuyClick = false;

    public class MyWebViewDownLoadListener implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String s1, String s2, String s3, long l) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }
}
