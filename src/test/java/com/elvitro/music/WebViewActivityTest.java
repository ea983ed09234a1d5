/*
 * Tests the in-app browser screen that opens over the game. It covers the toolbar buttons, the URL
 * router in its WebViewClient, the share and pay JavaScript bridges, page alerts, saving an image
 * on long press, and the separate YouzanWebViewActivity page. Setup builds the game activity,
 * clears UnityPlayer.sentMessages and then opens the browser, so each test's message checks see
 * only what was sent after that point. route calls shouldOverrideUrlLoading directly, which lets
 * each scheme be checked without a real navigation.
 */
package com.elvitro.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Base64;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.elvitro.nursery.R;
import com.elvitro.unity.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import host.Wait;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLEncoder;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    /**
     * The page opens with node=vertical; routing a node=horizontal link later turns the screen to
     * sensor landscape.
     */
    private static final String PAGE = "https://m.example/shop?node=vertical";
    private WebViewActivity activity;
    private ShadowWebView web;

    @Before
    public void openPageOverTheGame() {
        // The game activity is set up before the browser, and the messages from its setup are
        // cleared next.
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        UnityPlayer.sentMessages.clear();
        activity = Robolectric.buildActivity(WebViewActivity.class, WebViewActivity.newInstance(
                Robolectric.buildActivity(Activity.class).get(), PAGE, 1)).setup().get();
        web = shadowOf(activity.webView);
    }


    /**
     * A true result means the activity dealt with the URL itself instead of letting the WebView
     * load it.
     */
    private boolean route(String url) {
        return activity.mWebViewClient.shouldOverrideUrlLoading(activity.webView, url);
    }

    @Test
    public void pageOpensAndItsButtonsWorkAndCloseTellsTheGame() {
        assertEquals(PAGE, web.getLastLoadedUrl());
        // A secure page loads no script over plain HTTP while the pay and share bridges are there.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, activity.webView.getSettings().getMixedContentMode());
        // The user agent must end with the package name, the platform and the version part shown
        // here.
        assertTrue(activity.webView.getSettings().getUserAgentString().contains("/com.elvitro.nursery/Android/1.0"));
        activity.findViewById(R.id.fl_refresh).performClick();
        assertEquals(1, web.getReloadInvocations());
        // While history exists, the back button goes back in the page instead of finishing the
        // activity.
        web.setCanGoBack(true);
        activity.findViewById(R.id.fl_back).performClick();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // With webMode 1 and a buy click made, closing also sends pay feedback. It takes the page
        // URL plus "&reason=0", as checked below, and then the close message.
        activity.webMode = 1;
        activity.isBuyClick = true;
        activity.findViewById(R.id.fl_close).performClick();
        assertTrue(activity.isFinishing());
        assertTrue(UnityPlayer.sentMessages.contains("NativeBridgeHelper.OnPayFeedback(" + PAGE + "&reason=0)"));
        assertTrue(UnityPlayer.sentMessages.contains("NativeBridgeHelper.OnWebViewClosed()"));
    }

    @Test
    public void routerHandsEachSchemeOn() {
        // The call permission is granted before routing, and the started intent carries the same
        // tel: data.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        assertTrue(route("tel:10086"));
        assertEquals("tel:10086", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(route("tbopen://m.tb.cn/h.1"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(route("elvitro://item?id=42"));
        Intent item = shadowOf(activity).getNextStartedActivity();
        assertEquals("taobao://item.taobao.com/item.htm?id=42", item.getDataString());
        assertEquals(Intent.ACTION_VIEW, item.getAction());
        // A plain https link is loaded in this WebView itself; the node=horizontal query switches
        // to sensor landscape.
        assertTrue(route("https://m.example/next?node=horizontal"));
        assertEquals("https://m.example/next?node=horizontal", web.getLastLoadedUrl());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        // weixin links are claimed by the router; nothing else about them is checked.
        assertTrue(route("weixin://x"));
        // shop.youzan.com links open YouzanWebViewActivity and pass the full URL in the "url"
        // extra.
        assertTrue(route("https://shop.youzan.com/v2/goods/1"));
        Intent youzan = shadowOf(activity).getNextStartedActivity();
        assertEquals(YouzanWebViewActivity.class.getName(), youzan.getComponent().getClassName());
        assertEquals("https://shop.youzan.com/v2/goods/1", youzan.getStringExtra("url"));
        assertTrue(route("open://%7B%22scene%22%3A2%7D"));
        assertEquals("https://m.example/next?node=horizontal", web.getLastLoadedUrl());
        assertTrue(UnityPlayer.sentMessages.contains("NativeBridgeHelper.OnOpenUnity({\"scene\":2})"));
    }

    @Test
    public void payResultStringReachesTheGame() throws Exception {
        // A charge of amount 1250 later shows up as 12.5 in the pay result, next to the channel
        // and the first goods id, g7.
        String charge = "{\"amount\":1250,\"channel\":\"alipay\",\"result_url\":\"\",\"goods\":[[\"g7\",\"red\",1]]}";
        String encoded = URLEncoder.encode(URLEncoder.encode(charge, "UTF-8"), "UTF-8");
        assertTrue(route("pay://" + Base64.encodeToString(encoded.getBytes(), Base64.NO_WRAP)));
        // The billing stand-in answers unpaid: the page stays, the game hears nothing yet.
        Wait.until(() -> "支付结果: fail错误信息:null".equals(ShadowToast.getTextOfLatestToast()));
        // reason stays -1 while the payment is unpaid.
        assertEquals(-1, activity.reason);
        // A result for request code 1010 with pay_result "success" sends OnPayResult to the game
        // and closes the browser.
        activity.onActivityResult(1010, Activity.RESULT_OK, new Intent().putExtra("pay_result", "success"));
        assertTrue(UnityPlayer.sentMessages.contains("NativeBridgeHelper.OnPayResult(0-12.5-alipay-g7)"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void jsBridgesShareAndPay() throws Exception {
        // Each bridge is fetched by the name it was registered under on the WebView.
        WebViewActivity.ShareJSInterface share = (WebViewActivity.ShareJSInterface) web.getJavascriptInterface("WebShare");
        share.share("https://m.example/w", 0, 1); // Weibo: the link goes in the text
        Wait.until(() -> UnityPlayer.sentMessages.contains("NativeBridgeHelper.onShared(0)"));
        UnityPlayer.sentMessages.clear();
        // The share call with a title ends by loading the page's callJSShareCompleted script.
        share.share("https://m.example/s", 0, 22, "Title");
        Wait.until(() -> UnityPlayer.sentMessages.contains("NativeBridgeHelper.onShared(0)"));
        assertEquals("javascript:callJSShareCompleted()", web.getLastLoadedUrl());
        // An empty link fails the share: the game hears onShared(2) and the error toast shows.
        share.share("", 1, 6);
        Wait.until(() -> UnityPlayer.sentMessages.contains("NativeBridgeHelper.onShared(2)"));
        assertEquals(activity.getString(R.string.share_error), ShadowToast.getTextOfLatestToast());

        WebViewActivity.JSInterfaceOnlyData pay = (WebViewActivity.JSInterfaceOnlyData) web.getJavascriptInterface("PINGPP_ANDROID");
        // Both bad charges, empty and non-JSON, are sent; the wait needs only the latest toast to
        // name invalid_charge.
        pay.callPay("");
        pay.callPay("not json");
        Wait.until(() -> "支付结果: invalid错误信息:invalid_charge".equals(ShadowToast.getTextOfLatestToast()));
        WebViewActivity.TestJSInterface feedback = (WebViewActivity.TestJSInterface) web.getJavascriptInterface("PayFeedBack");
        // The feedback string is passed to the game unchanged inside OnPayResult.
        feedback.onPaySuccess("0-9.9-wx");
        assertTrue(UnityPlayer.sentMessages.contains("NativeBridgeHelper.OnPayResult(0-9.9-wx)"));
    }

    @Test
    public void aPageAlertIsAnsweredWhenClosed() {
        final Boolean[] answer = new Boolean[1];
        // Pressing the alert's positive button confirms the JsResult, and its receiver then sees
        // true.
        web.getWebChromeClient().onJsAlert(activity.webView, PAGE, "Saved", new JsResult(r -> answer[0] = r.getResult()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(true, answer[0]);
        JsResult dismissed = new JsResult(r -> { });
        web.getWebChromeClient().onJsAlert(activity.webView, PAGE, "Saved", dismissed);
        // Cancelling the dialog, with no button pressed, must still cancel the JsResult, so the
        // page is not left waiting for an answer.
        ShadowDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(dismissed).wasCancelled());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void longPressSavesTheImage() throws Exception {
        // Native graphics mode makes compress write real PNG bytes, whose count the saved file is
        // compared with.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, bytes);
        String png = "data:image/png;base64," + Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        // An image hit test with a data URL is what makes the long press offer to save, and the
        // positive button confirms it.
        web.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, png));
        activity.longClickListener.onLongClick(activity.webView);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "AIMusic");
        Wait.until(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("图片已保存到"));
        // An equal length shows that the data URL was decoded and written in full to the first
        // file in the AIMusic folder.
        assertEquals(bytes.size(), dir.listFiles()[0].length());
    }

    @Test
    public void youzanPageLoadsTheLinkAndGoesBackInItsHistory() {
        Intent intent = new Intent(activity, YouzanWebViewActivity.class).putExtra("url", "https://shop.youzan.com/v2/x");
        YouzanWebViewActivity shop = Robolectric.buildActivity(YouzanWebViewActivity.class, intent).setup().get();
        // The shop page puts its WebView as the first child of the placeholder view.
        ShadowWebView page = shadowOf((WebView) ((android.view.ViewGroup) shop.findViewById(R.id.placeholder)).getChildAt(0));
        assertEquals("https://shop.youzan.com/v2/x", page.getLastLoadedUrl());
        page.setCanGoBack(true);
        // Back first goes back in the page's history, and it finishes the activity only once no
        // history is left.
        shop.onBackPressed();
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(shop.isFinishing());
        page.setCanGoBack(false);
        shop.onBackPressed();
        assertTrue(shop.isFinishing());
    }
}
