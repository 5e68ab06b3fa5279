/*
 * Launch screen that reads mode flags from string resources, races several remote config endpoints
 * for a target address, then hosts that address in an AgentWeb WebView. Each loadConfig call
 * fetches on an OkHttp background thread, and the first usable answer fills the shared static
 * webUrl, so later answers see it non-empty and stop. showWeb, posted to the main looper, either
 * enters a single address or probes a comma-separated list through checkAndGo, and enterUrl builds
 * the page once, because a non-null mAgentWeb blocks every later entry. Accelerometer shakes can
 * open a log screen, and page file-chooser requests are completed in onActivityResult.
 */
package com.syverex.shop.view;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;

import com.blankj.utilcode.util.PermissionUtils;
import com.syverex.shop.IPUtils;
import com.syverex.shop.R;
import com.syverex.shop.VpnMgr;
import com.syverex.shop.utils.Constant;
import com.just.agentweb.AgentWeb;
import com.just.agentweb.AgentWebUtils;
import com.just.agentweb.DefaultWebClient;
import com.just.agentweb.WebChromeClient;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.goldze.mvvmhabit.utils.Utils;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import timber.log.Timber;

public class OneActivity extends AppCompatActivity implements SensorEventListener {
	public static   String TAG = "uuuu";
	/**
	 * Set in onCreate; saveTime reads resources through it, so saveTime must not run before an
	 * instance has been created.
	 */
	public static OneActivity ins;
	public Boolean isVpn = false;
	public Boolean isVVpn = false;
	public Boolean isProxy = false;
	public Boolean isWhite = false;
	/**
	 * Empty means no address chosen yet; it may hold several addresses separated by commas, and
	 * onDestroy resets it so the next instance races the configs again.
	 */
	public static String webUrl="";
	private InterWebViewClient mWebViewClient = null;
	private WebChromeClient mWebChromeClient = null;
	private RelativeLayout containerView = null;
	private int loadingInc = 0;
	public Boolean isShake = false;

	private long time;
	private Handler mHandler;

	public static boolean isLogging=false;
	/**
	 * Splash-to-page transition started by enterUrl 1000 ms after the page is built: the first run
	 * fades the splash image out over 1500 ms and reschedules itself, and the second run, about
	 * 2000 ms in, hides the image and fades the web container in over 1000 ms.
	 */
	Runnable myTask =new Runnable() {
		@Override
		public void run() {
			loadingInc++;
			if (loadingInc == 1) {
				ImageView spImg = findViewById(R.id.sp_img);
				AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0F);
				alphaAnimation.setDuration(1500);
				spImg.startAnimation(alphaAnimation);
				mHandler.postDelayed(myTask, 1000);

			} else if (loadingInc == 2) {

				ImageView spImg = findViewById(R.id.sp_img);
				spImg.setVisibility(View.INVISIBLE);
				containerView.setVisibility(View.VISIBLE);
				AlphaAnimation alphaAnimation = new AlphaAnimation(0.0F, 1.0F);
				alphaAnimation.setDuration(1000);
				containerView.startAnimation(alphaAnimation);
				// Nothing re-posts after the second run, so loadingInc stops at 2.
				mHandler.removeCallbacks(myTask);
			}
		}
	};
	private String ip = "";
	private int val=0;
	private TextView change;

	private long lastShakeTime = 0;
	private SensorManager mSensorManager;
	/**
	 * Allowed deviation, in m/s², of the acceleration magnitude from gravity (9.8) before a
	 * reading counts as a shake.
	 */
	private static final double SHAKE_THRESHOLD = 0.5;
	/**
	 * Timestamps of counted shake readings, trimmed to the latest ten while no log screen is open.
	 */
	private ArrayList<Long> sensor = new ArrayList<>();
	private Boolean isPaused =false;
	/**
	 * True while the image chooser launched from the page is open, so the pause it causes does not
	 * pause the VPN.
	 */
	private Boolean isInPicker =false;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		lastShakeTime = System.currentTimeMillis();

		ins = this;
		Utils.init(this);
		Constant.AppId = (String) getResources().getText(R.string.vpnId);
		Constant.AppSecret = (String) getResources().getText(R.string.vpnSecret);
		Constant.group = (String)  getResources().getText(R.string.en_name);
		// Flags are found by substring, so one resource value can switch on several modes at once.
		String mode = (String)  getResources().getText(R.string.fun);
		if (mode.contains("white") ) {
			isWhite = true;
		}
		if ( mode.contains("shake") ) {
			isShake = true;
		}
		if ( mode.contains("noTime") ) {
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
			);
			int resourceId = this.getResources().getIdentifier("status_bar_height",
					"dimen", "android");
			int statusBarHeight = resourceId > 0 ? this.getResources().getDimensionPixelSize(resourceId) : 0;
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// Quick mode opens the bundled asset page at once and returns before any config is
		// requested or any background colour is set.
		if ( mode.contains("quick")) {
			setContentView(R.layout.activity_splash);
			showWeb("quick");
			return;
		}

		// "vvpn" is tested first because any value containing it also contains "vpn"; the plain
		// vpn branch hands over to SplashActivity and returns without a layout.
		if ( mode.contains("vvpn") ) {
			isVVpn = true;
		}else if ( mode.contains("vpn") ) {
			isVpn = true;
			startActivity(new Intent(this,SplashActivity.class));
			return;
		}
		setContentView(R.layout.activity_splash);

		RelativeLayout relativeLayout =findViewById(R.id.container);
		if (isWhite) {
			relativeLayout.setBackgroundColor(Color.WHITE);
		} else {
			relativeLayout.setBackgroundColor(Color.BLACK);
		}

		String configUrl = (String)  getResources().getText(R.string.url2);
		time = System.currentTimeMillis();
		TextView spTxt = findViewById(R.id.sp_txt);
		spTxt.setText( (String)  getResources().getText(R.string.time) );
		// set before the configs load: loadUrl sends them when a config answers
		ip = IPUtils.getLocalIpAddress(this);
		// Launch counter stored in preferences, sent to the second-stage lookup in loadUrl.
		val = getInc();
		// All four requests run at once and race for webUrl; a resource without "http" is skipped
		// by loadConfig, and the remark only tags the logs and the showWeb call.
		loadConfig(configUrl,"2222");
		configUrl = (String)  getResources().getText(R.string.url);

		loadConfig(configUrl,configUrl.contains("hello") ?"deno":"git");
		loadConfig((String)  getResources().getText(R.string.url3),"333");
		loadConfig((String)  getResources().getText(R.string.url4),"444");

		// In this mode loadConfig hands the "aes" lines to VpnMgr instead of opening the page, and
		// the page is opened here on either VPN outcome.
		if (isVVpn) {
			Handler handler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) { // 此方法在ui线程运行
					super.handleMessage(msg);
				}
			};
			//VPN连接状态回调
			VpnMgr.getInstance().start(this, new VpnMgr.IVpnOver() {
				@Override
				public void onSuccess() {//成功

					handler.post(new Runnable() {
						@Override
						public void run() {
							Timber.i("成功");
							showWeb("file");
						}
					});
				}

				@Override
				public void onFail() {
					handler.post(new Runnable() {
						@Override
						public void run() {
							showWeb("file");
							Timber.i("失败");
						}
					});
				}
			});
		}
	}

	@Override
	public void onSensorChanged(SensorEvent se) {
		// Shake detection: a reading counts when more than 100 ms have passed since the last
		// counted one and |magnitude − 9.8| exceeds 0.5. For example (0, 0, 12.8) gives 12.8 − 9.8
		// = 3.0 and counts. Once an eleventh entry is added, the oldest is dropped and the ten
		// remaining are checked: if the oldest is under 17 s old, LogActivity opens and isLogging
		// blocks further checks.
		long time = System.currentTimeMillis();
		if (!isShake) {
			return;
		}
		if (se.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

			if (time - lastShakeTime > 100) {
				float x = se.values[0];
				float y = se.values[1];
				float z = se.values[2];

				double acc = Math.sqrt(x * x + y * y + z * z) - 9.8;
				if (Math.abs(acc) > SHAKE_THRESHOLD) {
					this.sensor.add(time);
					if (this.sensor.size() > 10 && ! OneActivity.isLogging) {
						this.sensor.remove(0);
						long first = this.sensor.get(0);
						if ( time - first < 17000) {
							isLogging=true;
							startActivity(new Intent(this, LogActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
						}
					}
					// Updated only for counted readings, so the 100 ms gap is measured between
					// shakes, not between all readings.
					lastShakeTime = time;
				}
			}
		}
	}
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

		/**
		 * Reports a timing result asynchronously: a failure sends time = -1. The time_service
		 * resource is used as a raw prefix, so it must already end in "?" or "&" for app= to form
		 * a valid parameter.
		 */
		public static void saveTime(boolean success,long time,String remark){
			if (!success) {
				time = -1L;
			}
			String way = (String)ins.getResources().getText(R.string.app_name);
			String name = (String)ins.getResources().getText(R.string.en_name);
			String url =  String.format("%sapp=%s&time=%d&type=android&remark=%s",ins.getResources().getText(R.string.time_service),way,time,remark);
			Timber.i( url );
			OkHttpClient client = new OkHttpClient();
			Request request = new Request.Builder().url(url).get().build();
			client.newCall(request).enqueue(new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					// here's where we handle the failure
					Timber.i("saveTime onFailure: " + e.getMessage());
				}

				@Override
				public void onResponse(Call call, Response response)
						throws IOException {
					response.close();
				}
			});
		}

	/**
	 * The pattern captures everything after "name:" up to the next '*' or the end of the body, so
	 * for "md5:QUJD*aes:..." the md5 field is "QUJD", which is base64-decoded. A missing field
	 * gives "", and invalid base64 makes Base64.decode throw IllegalArgumentException.
	 */
	private String getConfigField(String body,String name) {
		Matcher str =  Pattern.compile(name+":([^\\*]*)").matcher(body);
		if (str.find() ) {
			byte[] data = Base64.decode(str.group(1), Base64.DEFAULT);
			return new String(data);
		}
		return "";
	}

	/**
	 * Fetches one config endpoint off the main thread and, on the first valid answer, records the
	 * target address and opens it; loadUrl is used instead when the address points to a
	 * second-stage lookup.
	 */
	private void loadConfig(String loadurl, String remark) {
		if (! loadurl.contains("http")) {
			return;
		}
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) { // 此方法在ui线程运行
				super.handleMessage(msg);
			}
		};
		// A random vv parameter, together with noCache and noStore below, forces a fresh network
		// response on every launch.
		Random rand = new  Random ();
		String url;
		// Appends with "&" when the URL already has a query string, otherwise starts one with "?".
		if (loadurl.contains("?")) {
			url = String.format("%s&vv=%d",loadurl,rand.nextInt());
		}else {
			url = String.format("%s?vv=%d",loadurl,rand.nextInt());
		}
		Timber.i("加载 "+remark + " "+url );
		OkHttpClient client = new OkHttpClient.Builder().build();
		//禁止okhttp读取缓存
		CacheControl.Builder builder = new CacheControl.Builder();
		builder.noCache();
		builder.noStore();
		CacheControl cacheControl = builder.build();
		Request request = new Request.Builder().cacheControl(cacheControl).url(url).build();
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				// here's where we handle the failure
				Timber.i("%s %s %s", url, " onFailure: ", e.toString());
			}

			@Override
			public void onResponse(Call call, Response response)
					throws IOException {
				// Another endpoint has already chosen the address, so this answer is dropped
				// unread.
				if ( !OneActivity.webUrl.isEmpty() ) {
					response.close();
					return;
				}
				String body= response.body().string();
				String md5Url = getConfigField(body,"md5");
				String lines = getConfigField(body,"aes");
				// A home.php address is not the page itself: loadUrl queries it and sets webUrl
				// from its answer.
				if ( md5Url.contains("home.php")) {
					loadUrl(md5Url);
					return;
				}
				if (md5Url.equals("")) {
					Timber.i("错误: " + remark+":"+body );
					return;
				}
				// Set before posting showWeb, so answers arriving later stop at the check above.
				OneActivity.webUrl = md5Url;

				if (isVVpn) {
					VpnMgr.getInstance().loadLines(lines);
					return;
				}

				// showWeb creates views and must run on the main thread, which is why the call
				// goes through a main-looper handler.
				handler.post(new Runnable() {
					@Override
					public void run() {
						showWeb(remark);
					}
				});
			}
		});
	}


	/**
	 * Second-stage lookup: it appends way, local IP, elapsed time, platform and launch counter as
	 * a new query string (starting with "?", so loadurl must carry none), expects JSON whose
	 * "sign" field holds the base64 page address, and then opens it.
	 */
	private void loadUrl(String loadurl) {
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) { // 此方法在ui线程运行
				super.handleMessage(msg);
			}
		};
		// Milliseconds since onCreate recorded the start, e.g. 1200 when the answer comes 1.2 s
		// after launch.
		long currentTime = System.currentTimeMillis()- time;
		String way = (String)  getResources().getText(R.string.app_name);
		String url = loadurl + String.format("?way=%s&ip=%s&time=%d&type=android&val=%d",  way,ip,currentTime,val);

		OkHttpClient client = new OkHttpClient();
		Request request = new Request.Builder().url(url).get().build();
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				// here's where we handle the failure
				Timber.i("onFailure: ");
			}

			@Override
			public void onResponse(Call call, Response response)
					throws IOException {
				// here's where we can get the body
				if ( !OneActivity.webUrl.isEmpty() ) {
					response.close();
					return;
				}
				final String body =  response.body().string();
				try {
					JSONObject json = new JSONObject(body);
					String params = json.getString("sign");
					byte[] data = Base64.decode(params, Base64.DEFAULT);
					OneActivity.webUrl=new String(data);

					handler.post(new Runnable() {
						@Override
						public void run() {
							showWeb("url");
						}
					});

				} catch (Exception e) {
					Timber.i("错误: " + body);
				}
			}
		});
	}

	/**
	 * Synchronized and guarded by mAgentWeb so that concurrent posts from several endpoints build
	 * at most one page.
	 */
	protected synchronized void showWeb(String from){
		if (mAgentWeb != null){
			return;
		}
		String hostUrl = OneActivity.webUrl;
		if ( null!=from && from.equals("quick")){
			hostUrl = "file:///android_asset/index.html";
		}
		String[] urls = hostUrl.split(",");
		if (urls.length==1) {
			enterUrl(from,urls[0]);
			return;
		}

		// 多个地址时逐个检测，先响应的地址被打开
		for(int i=0;i<urls.length;i++){
			checkAndGo(from,urls[i]);
		}
	}
	/**
	 * Any HTTP response, including an error status, counts as reachable, because OkHttp calls
	 * onResponse for every status; the first probe to post wins, since enterUrl returns once
	 * mAgentWeb is set.
	 */
	private void checkAndGo(String from, String url) {
		final Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) { // 此方法在ui线程运行
				super.handleMessage(msg);
			}
		};
		Timber.i("check %s",url);
		OkHttpClient client = new OkHttpClient();
		Request request = new Request.Builder().url(url).get().build();
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				// here's where we handle the failure
				Timber.i("broken url: %s",url);
			}

			@Override
			public void onResponse(Call call, Response response)
					throws IOException {
				response.close();
				handler.post(new Runnable() {
					@Override
					public void run() {
						enterUrl(from,url);
					}
				});
			}
		});
	}

	protected synchronized void enterUrl(String remark,String url){

		if (mAgentWeb != null){
			return;
		}
		Timber.i(remark+ " Enter:" + url+":"+getLastUrl()+":"+OneActivity.webUrl);
		// Every "random" becomes "vv" followed by a random int, e.g. "vv-17" (the int can be
		// negative), so such an address never matches the saved one and clears the cache on each
		// entry.
		if (url.contains("random")) {
			Random rand = new  Random ();
			url = url.replace("random", String.format("vv%d",rand.nextInt()));
		}
		mWebViewClient = new InterWebViewClient(this, url);

		// The WebViewClient's cache is emptied only when the address differs from the one saved in
		// preferences, and the new address is then saved.
		String old = getLastUrl() ;
		if ( !url.equals(old) ) {
			try {
				Timber.i("testCache 清空");
				mWebViewClient.cache.evictAll();
			} catch (IOException e) {
				Timber.i("testCache 清空出错");
			}
			saveLastUrl(url);
		}
		mWebChromeClient = new WebChromeClient(){
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				Timber.i("标题:" + title);
			}

			// Returning true means this code owns filePathCallback and must deliver a value; on
			// denial it delivers null so the page is not left waiting.
			@Override
			public boolean onShowFileChooser(
					WebView webView, ValueCallback<Uri[]> filePathCallback,
					android.webkit.WebChromeClient.FileChooserParams fileChooserParams) {
				mFilePathCallback = filePathCallback;
				PermissionUtils.FullCallback permissionCallBack = new PermissionUtils.FullCallback() {
					@Override
					public void onGranted(List<String> permissionsGranted) {
						// Keeps onPause from pausing the VPN while the chooser covers the
						// activity.
						isInPicker =true;
						Intent i = new Intent(Intent.ACTION_GET_CONTENT);
						i.addCategory(Intent.CATEGORY_OPENABLE);
						i.setType("image/*");

						Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
						chooserIntent.putExtra(Intent.EXTRA_INTENT, i);
						chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
						startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);
					}

					@Override
					public void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied) {
						mFilePathCallback.onReceiveValue(null);
					}
				};

				PermissionUtils.permissionGroup("STORAGE")
						.callback(permissionCallBack).request();
				return true;
			}
			// Single-Uri chooser path; its result is delivered in the FILECHOOSER_RESULTCODE
			// branch of onActivityResult.
			@Override
			public void openFileChooser(ValueCallback<Uri> uploadMsg) {
				super.openFileChooser(uploadMsg);
				mUploadMessage = uploadMsg;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("image/*");
				startActivityForResult(Intent.createChooser(i, "Image Choose"), FILECHOOSER_RESULTCODE);
			}
		};


		CoolIndicatorLayout indicatorLayout = new CoolIndicatorLayout(this);
		indicatorLayout.initView(isWhite);
		// The page is built into this hidden layer and only shown when myTask reaches its second
		// run.
		containerView = new  RelativeLayout(this);
		RelativeLayout container =findViewById(R.id.container);
		container.addView(containerView);
		containerView.setVisibility(View.INVISIBLE);
		TextView spTxt = findViewById(R.id.sp_txt);
		spTxt.setVisibility(View.INVISIBLE);
		mHandler = new Handler(Looper.getMainLooper());
		mHandler.postDelayed(myTask,1000);

		// Assigning mAgentWeb here is what blocks every later showWeb or enterUrl call.
		mAgentWeb = AgentWeb.with(this)
				.setAgentWebParent( containerView,
						new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
				.setCustomIndicator(indicatorLayout)
				.setWebChromeClient(mWebChromeClient)
				.setWebViewClient(mWebViewClient)
				.setMainFrameErrorView(R.layout.layout_err, -1)
				.setSecurityType(AgentWeb.SecurityType.DEFAULT_CHECK)
				.setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.ASK)
				.interceptUnkownUrl() //拦截找不到相关页面的Scheme
				.createAgentWeb()
				.ready()
				.go(url);

		// WebSettings.setMixedContentMode exists only from API 21, hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mAgentWeb.getAgentWebSettings().getWebSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		}
		if ( isWhite ) {
			mAgentWeb.getWebCreator().getWebParentLayout().setBackgroundColor(Color.WHITE);
			setStatusBarColor(this,Color.WHITE);
		}else{
			mAgentWeb.getWebCreator().getWebParentLayout().setBackgroundColor(Color.BLACK);
			setStatusBarColor(this,Color.BLACK);
		}
		// The client gets the built AgentWeb only after creation, since it needs the finished
		// instance.
		mWebViewClient.initClient(mAgentWeb);

		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Third-party cookie control is per-WebView and only available from API 21.
			cookieManager.setAcceptThirdPartyCookies(mAgentWeb.getWebCreator().getWebView(), true);
		}
	}

	private static final int INPUT_FILE_REQUEST_CODE = 3;
	private static final int FILECHOOSER_RESULTCODE = 2;

	private String mCameraPhotoPath;

	private ValueCallback<Uri> mUploadMessage;
	private ValueCallback<Uri[]> mFilePathCallback;
	public AgentWeb mAgentWeb;

	/**
	 * Records the absolute path in mCameraPhotoPath, which onActivityResult uses when a successful
	 * chooser result has no intent, and creates the temp directory if missing.
	 */
	private File createImageFile() {

		File imageStorageDir = new File(Environment.getExternalStorageDirectory(), "/temp/");

		File file = new File(imageStorageDir, System.currentTimeMillis() + ".jpg");

		mCameraPhotoPath = file.getAbsolutePath();

		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		return file;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// AgentWeb handles back navigation inside the page first; only when it declines does back
		// move the task to the background instead of finishing.
		if (mAgentWeb != null && mAgentWeb.handleKeyEvent(keyCode, event)) {
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			moveTaskToBack(true);
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Turns a chooser result into URIs: a data string is resolved to a file path and wrapped as a
	 * file URI, otherwise each ClipData item's URI is used; null data or no items gives null.
	 */
	private Uri[] processData(Intent data){
		if ( data == null) {
			return  null;
		}
		String dataString = data.getDataString();
		if (!TextUtils.isEmpty(dataString)){
			String[] paths = AgentWebUtils.uriToPath(this, new Uri[]{Uri.parse(dataString)});
			Uri[] uris2 = new Uri[paths.length];
			for (int i = 0; i < paths.length; i++) {
				uris2[i] = Uri.fromFile(new File(paths[i]));
			}
			return uris2;
		}
		Uri[] results = null;

		ClipData clipData = data.getClipData();
		if (clipData != null && clipData.getItemCount() > 0) {
			results = new Uri[clipData.getItemCount()];
			for (int i = 0; i < clipData.getItemCount(); i++) {
				ClipData.Item item = clipData.getItemAt(i);
				results[i] = item.getUri();
			}
		}
		return results;
	}

	private String getLastUrl(){
		// Preferences file "SI" holds the last entered address under "url" and the launch counter
		// under "INT_KEY".
		SharedPreferences sp = getSharedPreferences("SI", Context.MODE_PRIVATE);
		return  sp.getString("url","");
	}
	private void saveLastUrl(String url){
		SharedPreferences sp = getSharedPreferences("SI", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("url",url);
		editor.commit();
	}
	/**
	 * Increments and commits synchronously before returning, so the first launch returns 1, the
	 * second 2.
	 */
	private int getInc(){
		SharedPreferences sp = getSharedPreferences("SI",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		int key = sp.getInt("INT_KEY", 0);
		key = key + 1;
		editor.putInt("INT_KEY", key);
		editor.commit();
		return  key;
	}

	@Override
	protected void onDestroy() {
		if (mAgentWeb != null) {
			mAgentWeb.getWebLifeCycle().onDestroy();
			mAgentWeb=null;
		}
		// Clearing the shared address lets a new instance run the config race again instead of
		// treating it as already decided.
		OneActivity.webUrl = "";
		Timber.i(  "!!!!!!!!!!!!!!!!!!!! onDestory");
		super.onDestroy();
	}
	@Override
	public void onPause() {
		// The accelerometer is registered only while resumed, matching the registration in
		// onResume.
		mSensorManager.unregisterListener(this);
		if (mAgentWeb != null) {
			mAgentWeb.getWebLifeCycle().onPause();
		}
		if ( isVVpn) {
			// isInPicker absorbs exactly one pause, the chooser's own, and is reset so the next
			// pause pauses the VPN again.
			if (!isInPicker) {
				VpnMgr.getInstance().onPause();
				isPaused = true;
			}else{
				isInPicker = false;
			}
		}
		super.onPause();
	}

	@Override
	protected void onResume(){
		mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
		if (mAgentWeb != null) {
			mAgentWeb.getWebLifeCycle().onResume();
		}
		// Resumes the VPN only if this activity paused it earlier.
		if ( isVVpn && isPaused) {
			VpnMgr.getInstance().onResume();
		}
		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// The VPN branch needs RESULT_OK; a refused VPN request, like any other unmatched result,
		// falls through to finish().
		if (requestCode == VpnMgr.REQ_CODE && resultCode == RESULT_OK) {
			//开启VPN服务
			VpnMgr.getInstance().startVpn();
		}else if (requestCode == FILECHOOSER_RESULTCODE){
			if (null == mUploadMessage) {
				return;
			}
			// A cancelled chooser or a missing intent delivers null, so the page's upload request
			// still completes.
			Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
			mUploadMessage.onReceiveValue(result);
			mUploadMessage = null;

		}else if (requestCode == INPUT_FILE_REQUEST_CODE && mFilePathCallback != null) {
			Uri[] results = null;
			if (resultCode == Activity.RESULT_OK) {
				// A successful result with no intent is treated as a camera capture at
				// mCameraPhotoPath.
				if (intent == null) {
					results = new Uri[]{Uri.parse(mCameraPhotoPath)};
					Timber.i(Uri.parse(mCameraPhotoPath).getPath());
				} else {

					String dataString = intent.getDataString();
					Timber.i("dddd cameradata " + dataString);
					if (dataString != null) {
						results = new Uri[]{Uri.parse(dataString)};
					}
				}
			} else {
				Timber.i( "notok..");
			}

			// Delivered even when null, then cleared so a later chooser request can set a new
			// callback.
			mFilePathCallback.onReceiveValue(results);
			mFilePathCallback = null;
		}else {
			finish();
		}
	}

	/**
	 * 让内容延伸到状态栏下方（颜色参数未使用）
	 *
	 * @param colorId
	 */
	static void setStatusBarColor( Activity activity, int colorId) {
		// Clears translucent status, lets the window draw bar backgrounds and sets
		// fitsSystemWindows false on the root content child, then requests insets again so the
		// layout is redone.
		Window window = activity.getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);


			window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
			ViewGroup contentView = window.findViewById(Window.ID_ANDROID_CONTENT);
			View childAt = contentView.getChildAt(0);
			if (childAt != null) {
				ViewCompat.setFitsSystemWindows(childAt, false);
				ViewCompat.requestApplyInsets(childAt);
			}

	}


	/**
	 * Fetches one script on a background thread through the same OkHttp cache as the WebViewClient
	 * and logs whether the answer came from the cache or the network.
	 */
	private void testCache(){
		File httpCacheDirectory = new File(this.getExternalCacheDir().toString(), "cache");
		Cache cache = mWebViewClient.cache;
		Thread mythread=new Thread(new Runnable() {
			@Override
			public void run() {
				OkHttpClient mHttpClient = new OkHttpClient.Builder().cache(cache)
						.build();
				Request.Builder request = new Request.Builder();

				request.addHeader("uuuu",  "http://192.168.0.100:8082/js/app.4742051d.js");

				String url = "http://192.168.0.100:8082/js/app.4742051d.js";

				Call call=mHttpClient.newCall(request.get().url(url).build());



				try {
					Response response=call.execute();
					Log.i( TAG, "testCache: response1 :" + response.body().string());
					Log.i( TAG, "testCache: response1 cache :" + response.cacheResponse());
					Log.i( TAG, "testCache: response1 network :" + response.networkResponse());
					response.body().close();

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		mythread.start();
	}

}
