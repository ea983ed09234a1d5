/*
 * Screen of buttons, each driving one feature by hand. It covers play, pause and seek on a fixed
 * local video in a VideoView; a Ping++ payment started from a fixed charge JSON whose result comes
 * back in onActivityResult; opening an item in the Taobao app; opening a URL in the in-app web
 * view and in a browser chooser; and sharing to social platforms through UIHelper. Share buttons
 * are found by resource name, tagged with their index, and that index is mapped from a ShareSDK
 * platform type number to share()'s own 0 to 4 platform index.
 */
package com.elvitro.music;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.elvitro.Util.LogG;
import com.elvitro.music.util.UIHelper;
import com.elvitro.nursery.R;
import com.pingplusplus.android.Pingpp;

import java.util.HashMap;

/**
 * 功能测试用
 */
public class MainActivity extends Activity {
	private static final String CHANNEL_WECHAT = "wx";
	private static final String CHANNEL_ALIPAY = "alipay";
	public static final String CHARGE_URL = "http://218.244.151.190/demo/charge";
	private static String YOUR_URL = CHARGE_URL;//替换为自己的服务器端url

	public TextView tvAppend;
	public Button btnSeek;
	public EditText editText;
	public VideoView videoview;
	public Button btn_video;
	public MediaPlayer mediaPlayer;
	public MediaController mediaController;

	/**
	 * Fixed path handed to the VideoView in onCreate; playback needs this file to be on the
	 * device.
	 */
	public String videoFile = "/storage/emulated/0/0/test.mp4";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		tvAppend = findViewById(R.id.tv_append);
		btnSeek = findViewById(R.id.btn_seek);
		editText = findViewById(R.id.edit);
		videoview = findViewById(R.id.videoview);
		btn_video = findViewById(R.id.btn_video);

		findViewById(R.id.tv_get).setOnClickListener(new View.OnClickListener() {
			@TargetApi(Build.VERSION_CODES.N)
			@Override
			public void onClick(View v) {
				// mediaPlayer is assigned only in onPrepared; before that there is nothing to read.
				if (mediaPlayer == null) return;
				long time = mediaPlayer.getCurrentPosition();
				long anchorSytemNanoTime = mediaPlayer.getTimestamp().getAnchorSytemNanoTime() ;
			}
		});
		btn_video.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button label names the action the next tap will take: while playing it reads
				// 暂停 (pause), and while paused or stopped it reads 播放 (play).
				if (!videoview.isPlaying()) {
					btn_video.setText("暂停");
					videoview.start();
					LogG.dv("Start_________________" + videoview.getCurrentPosition());
				} else {
					btn_video.setText("播放");
					videoview.pause();
					LogG.dv("Stop_________________" + videoview.getCurrentPosition());
				}
			}
		});
		videoview.setVideoPath(videoFile);
		videoview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Storing the prepared player is what lets the tv_get handler read its position
				// and timestamp; before this runs that field is null.
				mediaPlayer = mp;
				LogG.dv("onPrepared_________________" + videoview.getDuration());
				mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
					@Override
					public void onSeekComplete(MediaPlayer mp) {
						// Logs the position where each completed seek actually ended, which can be
						// compared with the value logged by the seek button.
						LogG.dv("onSeekComplete______________" + mp.getCurrentPosition());
					}
				});
			}
		});

		mediaController = new MediaController(this);
		videoview.setMediaController(mediaController);
		// The timeout is in milliseconds, so 1,000,000 keeps the controls visible for about 16.7
		// minutes after the screen opens.
		mediaController.show(1000000);

		btnSeek.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The value is milliseconds; empty or non-numeric input seeks nowhere.
				int msec;
				try {
					// The text is parsed as plain decimal, so "1500" seeks to 1.5 seconds into the
					// video.
					msec = Integer.parseInt(editText.getText().toString());
				} catch (NumberFormatException e) {
					return;
				}
				videoview.seekTo(msec);
				LogG.dv("Seek___________________________" + msec);
				videoview.seekTo(msec);
				videoview.seekTo(msec);
				videoview.seekTo(msec);
				videoview.seekTo(msec);
				videoview.seekTo(msec);
			}
		});

		findViewById(R.id.btn_pay).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				testPay();
			}
		});

		findViewById(R.id.btn_taobao).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				testLaunchTaobao();
			}
		});

		findViewById(R.id.btn_browser).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				testLaunchWebBrowse();
			}
		});

		tvAppend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				appVideo();
			}
		});
		// Runs after setContentView, because initTestBtn looks its buttons up in the inflated
		// layout.
		initTestBtn();
	}

	public void appVideo(){
	}

	/**
	 * Platform type numbers carried in the share buttons' tags. testShare maps 6, 22, 23 and 24 to
	 * their share() indexes, and any other tag, 1 included, falls through to index 0 (Weibo).
	 */
	public final int SSDKPlatformTypeSinaWeibo = 1;
	public final int SSDKPlatformSubTypeQZone = 6;
	public final int SSDKPlatformSubTypeWechatSession = 22;
	public final int SSDKPlatformSubTypeWechatTimeline = 23;
	public final int SSDKPlatformSubTypeQQFriend = 24;

	public View.OnClickListener btnListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only views tagged by initTestBtn carry a tag, so any other view using this listener
			// does nothing.
			if (v.getTag() == null) {
				return;
			}
			int i = (Integer) v.getTag();

			String imagePath = "/storage/emulated/0/Pictures/26.jpg";
			// Only the device model "MI 5" reads the image from the /sdcard path; every other
			// device uses /storage/emulated/0.
			if ("MI 5".equalsIgnoreCase(Build.MODEL)) {
				imagePath = "/sdcard/Pictures/26.jpg";
			}

			testShare(i, imagePath);
		}
	};

	public void initTestBtn() {
		// Button ids are looked up by the names btn_test0 to btn_test49. A name missing from the
		// layout resolves to 0, finds no view and is skipped, so the layout may define any subset
		// of them.
		for (int i = 0; i < 50; i++) {
			int resId = getResources().getIdentifier("btn_test" + i, "id", getPackageName());
			View view = findViewById(resId);
			if (view != null) {
				// The tag is the loop index autoboxed to Integer, which btnListener casts back to
				// pick the platform.
				view.setTag(i);

				view.setOnClickListener(btnListener);
			}
		}
	}

	public void launchTaobao(String id) {
		String url = "taobao://item.taobao.com/item.htm?id=" + id;

		Intent intent = new Intent();

		intent.setAction(Intent.ACTION_VIEW);

		Uri uri = Uri.parse(url);

		intent.setData(uri);

		// The explicit component sends the intent only to Taobao's detail activity. Nothing here
		// catches ActivityNotFoundException, so if that app is absent the exception reaches the
		// caller.
		intent.setClassName("com.taobao.taobao", "com.taobao.tao.detail.activity.DetailActivity");

		startActivity(intent);
	}

	public void launchWebBrowse(String url) {
		try {
			Intent intent = new Intent();

			intent.setAction("android.intent.action.VIEW");

			Uri content_url = Uri.parse(url);

			intent.setData(content_url);

			// The chooser is shown on every call, even when a default browser is set. If no app
			// can open the URL, the exception is only logged.
			startActivity(Intent.createChooser(intent, "请选择浏览器"));
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			Log.e("", "ActivityNotFoundException_________");
		}
	}

	public PlatformActionListener platformActionListener = new PlatformActionListener() {
		@Override
		public void onCancel(Platform platform, int i) {
			// Each result is posted to the main looper so the toast is shown on the UI thread
			// whichever thread the callback arrives on; a cancel shows the same error text as a
			// failure.
			new Handler(getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					toastMsg(R.string.share_error);
				}
			});
		}

		@Override
		public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
			new Handler(getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					toastMsg(R.string.share_success);
				}
			});
		}

		@Override
		public void onError(Platform platform, int i, Throwable throwable) {
			new Handler(getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					toastMsg(R.string.share_error);
				}
			});
		}
	};

	/**
	 * Indexes 0 to 4 select Weibo, WeChat, QQ, WeChat Moments and Qzone, and any other value
	 * shares nothing. Every platform gets the same fixed link, with UIHelper taking the thumbnail,
	 * link, image and content in that order.
	 */
	public void share(int sharePlatform, String shareImgRUL, String thumbRUL, String shareContent) {
		switch (sharePlatform) {
			case 0:
				UIHelper.shareToWeibo(this, thumbRUL, "http://share.example/", shareImgRUL, shareContent, platformActionListener);
				break;
			case 1:
				UIHelper.shareToWechat(this, thumbRUL, "http://share.example/", shareImgRUL, shareContent, platformActionListener);
				break;
			case 2:
				UIHelper.shareToQQ(this, thumbRUL, "http://share.example/", shareImgRUL, shareContent, platformActionListener);
				break;
			case 3:
				UIHelper.shareToWechatMoments(this, thumbRUL, "http://share.example/", shareImgRUL, shareContent, platformActionListener);
				break;
			case 4:
				UIHelper.shareToQzone(this, thumbRUL, "http://share.example/", shareImgRUL, shareContent, platformActionListener);
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the Ping++ payment request with RESULT_OK is handled. The outcome string under
		// pay_result becomes the dialog title, followed by the error and extra messages.
		if (requestCode == Pingpp.REQUEST_CODE_PAYMENT && resultCode == RESULT_OK) {
			String result = data.getExtras().getString("pay_result");
			String errorMsg = data.getExtras().getString("error_msg"); // 错误信息
			String extraMsg = data.getExtras().getString("extra_msg"); // 额外信息
			showMsg(result, errorMsg, extraMsg);
		}
	}

	public void showMsg(String title, String msg1, String msg2) {
		String str = title;
		// Empty or null parts are left out; for example, title "fail", msg1 "" and msg2 "user
		// cancelled" give "fail\nuser cancelled".
		if (null != msg1 && msg1.length() != 0) {
			str += "\n" + msg1;
		}
		if (null != msg2 && msg2.length() != 0) {
			str += "\n" + msg2;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(str);
		builder.setTitle("提示");
		builder.setPositiveButton("OK", null);
		builder.create().show();
	}

	public void testLaunchTaobao() {
		String id = "541168895998";
		launchTaobao(id);
	}

	public void testLaunchWebBrowse() {
		{
			// Starts the in-app WebViewActivity and then a browser chooser for the same URL, so
			// the chooser, started second, opens on top of the web view.
			startActivity(WebViewActivity.newInstance(this, "https://mlive3.inke.cn/app/hot/live?uid=100000001&liveid=1000000000000001&node=vertical"));
		}
		String url = "https://mlive3.inke.cn/app/hot/live?uid=100000001&liveid=1000000000000001&node=vertical";
		launchWebBrowse(url);
	}

	public void testPay() {
		String s = "{\"use_wallet\":false,\"uid\":0,\"order_no\":\"1497005753285\",\"extra\":{},\"app\":\"app_YOUR_APP_ID\",\"livemode\":true,\"currency\":\"cny\",\"time_settle\":null,\"message\":null,\"time_expire\":1497092153,\"id\":\"ch_qH4q18Xz5yDG48mrP8bnDabH\",\"subject\":\"购买商品\",\"area\":-1,\"has_transport\":true,\"failure_msg\":null,\"channel\":\"alipay\",\"transport_fee\":0,\"status\":0,\"credential\":{\"alipay\":{\"orderInfo\":\"service=\\\"mobile.securitypay.pay\\\"&_input_charset=\\\"utf-8\\\"&notify_url=\\\"https%3A%2F%2Fnotify.pingxx.com%2Fnotify%2Fcharges%2Fch_qH4q18Xz5yDG48mrP8bnDabH\\\"&partner=\\\"YOUR_PARTNER_ID\\\"&out_trade_no=\\\"1497005753285\\\"&subject=\\\"购买商品\\\"&body=\\\"购买商品明细 ch_qH4q18Xz5yDG48mrP8bnDabH\\\"&total_fee=\\\"0.01\\\"&payment_type=\\\"1\\\"&seller_id=\\\"YOUR_PARTNER_ID\\\"&it_b_pay=\\\"2017-06-10 18:55:53\\\"&sign=\\\"YOUR_SIGN\\\"&sign_type=\\\"RSA\\\"\"},\"object\":\"credential\"},\"client_ip\":\"203.0.113.10\",\"description\":null,\"amount_refunded\":0,\"promo\":null,\"refunded\":false,\"object\":\"charge\",\"body\":\"购买商品明细\",\"paid\":false,\"amount_settle\":1,\"phone\":\"NULL\",\"address\":\"NULL\",\"time_paid\":null,\"failure_code\":null,\"goods\":[[\"58d396d04255bf31ec545291\",\"红\",1]],\"refunds\":{\"url\":\"/v1/charges/ch_qH4q18Xz5yDG48mrP8bnDabH/refunds\",\"has_more\":false,\"object\":\"list\",\"data\":[]},\"created\":1497005753,\"metadata\":{},\"transaction_no\":null,\"amount\":1,\"receiver\":\"1245653\",\"_id\":1497005753285,\"vamount\":0}";
		// The fixed charge JSON is passed to Ping++ as it stands, and the payment result returns
		// through onActivityResult with REQUEST_CODE_PAYMENT.
		Pingpp.createPayment(this, s);
	}

	public void testShare(int platformType, String imagePath) {
		// 把ShareSDK平台类型映射为share()使用的平台序号
		int sharePlatform;
		// For example, tag 22 maps to 1 (WeChat) and tag 6 maps to 4 (Qzone), while tag 1 or 7
		// falls through to 0 (Weibo).
		switch (platformType) {
			case SSDKPlatformSubTypeQZone:
				sharePlatform = 4;
				break;
			case SSDKPlatformSubTypeWechatSession:
				sharePlatform = 1;
				break;
			case SSDKPlatformSubTypeWechatTimeline:
				sharePlatform = 3;
				break;
			case SSDKPlatformSubTypeQQFriend:
				sharePlatform = 2;
				break;
			default:
				sharePlatform = 0;
				break;
		}
		// Only the image path is supplied; the thumbnail and the text content are passed as empty
		// strings.
		share(sharePlatform, imagePath, "", "");
	}

	public void toastMsg(int msg) {
		// Uses the application rather than this activity as the context, so it depends on
		// IMusicApplication.onCreate having set the instance; the toast sits 180 px above the
		// bottom edge.
		String s = IMusicApplication.getInstance().getString(msg);
		Toast toast = Toast.makeText(IMusicApplication.getInstance(), s, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.BOTTOM, 0, 180);
		toast.show();
	}
}
