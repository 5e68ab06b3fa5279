/*
 * Connects through a list of OpenVPN servers one by one until one works. loadLines fetches the
 * channel list and stores it with ServerUtils, and tryOneByOne walks that list by the curVpn
 * index. For each server, download fetches the config, either into memory or as a cached file, and
 * open, prepareVpn and startVpn hand it to OpenVpnApi. Connection states come back as
 * "connectionState" local broadcasts to setStatus: CONNECTED reports success through IVpnOver,
 * while DISCONNECTED or an 8-second timeout moves to the next server. Every finished attempt is
 * reported to a timing service by saveTime, and start has to be called first because it sets ctx,
 * over and connection.
 */
package com.syverex.shop;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Environment;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.SPUtils;
import com.syverex.shop.interfaces.ApiService;
import com.syverex.shop.model.BaseResponse;
import com.syverex.shop.model.ChannelModel;
import com.syverex.shop.model.Server;
import com.syverex.shop.model.ServerUtils;
import com.syverex.shop.utils.Constant;
import com.syverex.shop.utils.DownLoadManager;
import com.syverex.shop.utils.RetrofitClient;
import com.syverex.shop.view.OneActivity;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import de.blinkt.openvpn.OpenVpnApi;

import me.goldze.mvvmhabit.http.download.ProgressCallBack;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class VpnMgr {

    /**
     * Activity set by start; it supplies resources, the broadcast manager, the VPN consent launch
     * and the context for OpenVpnApi.
     */
    Activity ctx;
    /**
     * Index of the next server in ServerUtils' list that tryOneByOne takes; this class only
     * increments it, and once it reaches the list size every tryOneByOne call ends in onFail.
     */
    int curVpn = 0;
    /**
     * Whether a tunnel is treated as up: open stops the tunnel first when this is set, and
     * prepareVpn stops instead of starting while it is set.
     */
    boolean vpnStart = false;

    /**
     * Registered in onResume for "connectionState"; only the "state" extra drives behaviour,
     * through setStatus.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setStatus(intent.getStringExtra("state"));
            try {
                String duration = intent.getStringExtra("duration");
                String lastPacketReceive = intent.getStringExtra("lastPacketReceive");
                String byteIn = intent.getStringExtra("byteIn");
                String byteOut = intent.getStringExtra("byteOut");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Created on the first getInstance call, with no synchronization around the null check.
     */
    private static VpnMgr ins;

    /**
     * Result for the caller of start: onSuccess on CONNECTED, and onFail on an empty url, a failed
     * line request or an exhausted server list.
     */
    public interface IVpnOver {
        void onSuccess();
        void onFail();
    }

    IVpnOver over;
    /**
     * Server of the current attempt, set by open; while it is null, setStatus ignores states and
     * onPause and onResume neither stop nor reopen.
     */
    Server server;
    public static VpnMgr getInstance() {
        if (null == ins) {
            ins = new VpnMgr();
        }
        return ins;
    }

    private CheckInternetConnection connection;
    private Timer timer;
    /**
     * Static switch read by start, download and startVpn to choose between the in-memory config
     * path and the cached-file path.
     */
    public static boolean dataMode = true;

    /**
     * Request code sent with the VPN consent screen launched in prepareVpn.
     */
    public static int REQ_CODE=666;
    public static String TAG = "dddd";

    /**
     * Set by CONNECTED before the timeout is cancelled, so a timeout that fires in between returns
     * without advancing.
     */
    Boolean isConnected = false;

    /**
     * IP of the last connected server, loaded from the "VPN_Check" preferences, where setStatus
     * stores it under "SELECT".
     */
    String selectIp;

    /**
     * Gate for starting tryOneByOne when lines arrive: true at once in dataMode, otherwise only
     * after the storage permission is granted.
     */
    Boolean isGrant = false;

    /**
     * Registers the state receiver before anything else, so a state broadcast sent during setup is
     * not missed. In dataMode the storage permission is skipped and nothing connects until
     * loadLines delivers servers.
     */
    public void start(OneActivity act, IVpnOver over) {

        ctx = act;
        this.over = over;
        // Starts the clock from which saveTime measures the first attempt.
        time = System.currentTimeMillis();
        onResume();
        connection = new CheckInternetConnection();
        selectIp = SPUtils.getInstance("VPN_Check").getString("SELECT", "");
        if (dataMode) {
            isGrant = true;
            return;
        }
        // If servers are already stored when permission is granted, onGranted starts the walk; if
        // none are stored yet, loadLines starts it when its list arrives.
        PermissionUtils.permission("STORAGE")
                .callback(new PermissionUtils.SimpleCallback() {
                    @Override
                    public void onGranted() {
                        // 权限申请成功
                        isGrant = true;
                        List<Server> li = ServerUtils.getInstance().getServers();
                        if (li.size() > 0) {
                            tryOneByOne();
                        }
                    }

                    @Override
                    public void onDenied() {
                        // 权限申请失败
                        act.finish();
                    }
                })
                .request();
    }

    /**
     * Time of start or of the last saveTime call, in milliseconds.
     */
    long time;


    /**
     * Builds a GET URL by appending app, time, type and remark parameters to the time_service
     * string and sends it asynchronously, with only logging done on the result. On success, time
     * is the milliseconds since the previous report, and on failure it is -1. Example: with start
     * at 10000 and CONNECTED at 13500, time=3500 is sent and the clock moves to 13500. The remark
     * is en_name + ":" + the server IP, so server must already be set by open.
     */
    private void saveTime(boolean isSuc) {


        long now = System.currentTimeMillis();
        long elapsed = now - time;
        // The clock resets on failures too, so each report covers only the span since the previous
        // report.
        time = now;

        String app_name = (String) ctx.getResources().getText(R.string.app_name);
        String en_name = (String) ctx.getResources().getText(R.string.en_name);
        String ip = server.getIp();

        String url = String.format("%sapp=%s&time=%d&type=android&remark=%s", ctx.getResources().getText(R.string.time_service), app_name, isSuc ? elapsed : -1L, en_name + ":" + ip);
        new OkHttpClient().newCall(new Request.Builder().url(url).get().build()).enqueue(new SaveTimeCallback(this));
    }




    /**
     * Swaps each position with a random index at or before it, so every order is equally likely; a
     * list of size 0 or 1 is left as it is.
     */
    public void shuffle(List<ChannelModel> list){
        int cnt = list.size();
        Random rand = new Random();
        for (int i=0;i<cnt;++i){
            int index= rand.nextInt(i + 1);
            Collections.swap(list,i,index);
        }
    }

    /**
     * An empty url fails at once, and so does a request error.
     */
    public void loadLines(String url) {

        if(url.isEmpty()){
            over.onFail();
            return;
        }

        RetrofitClient.baseUrl = url;
        RetrofitClient.execute(RetrofitClient.getInstance().create(ApiService.class).channelGList(Constant.group), new Observer<BaseResponse<List<ChannelModel>>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(BaseResponse<List<ChannelModel>> t) {
                // Only code "0" is handled; any other code neither connects nor calls over, and
                // the list is stored only in that case.
                if (t.getCode().equals("0")) {
                    List<ChannelModel> list = t.getData();
                    ServerUtils.getInstance().putServer(list);

                    // Without permission yet, the list is only stored, and onGranted starts the
                    // walk later.
                    if(isGrant) {
                        tryOneByOne();
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                LogUtils.e(e);
                Log.i("dddd 22",url);
                over.onFail();
            }

            @Override
            public void onComplete() {

            }
        });


    }


    /**
     * Config text of the current server in dataMode; it is cleared before each attempt, filled by
     * the download response and read by startVpn.
     */
    private String cfgData = "";

    /**
     * Advances to the next server. It first cancels any pending timeout so that timeout cannot
     * advance a second time. When curVpn has passed the end it calls onFail; otherwise it takes
     * li.get(curVpn), increments curVpn and downloads that server. Example: with 3 servers and
     * curVpn 2, index 2 is tried and curVpn becomes 3, so the next call fails. Every failure path
     * in the class calls this, so each failure uses up one server.
     */
    private void tryOneByOne() {
        List<Server> li = ServerUtils.getInstance().getServers();

        stopTimer();

        if (curVpn >= li.size()) {
            over.onFail();
            return;
        }



        Server nextServer = li.get(curVpn);
        curVpn = curVpn+1;
        cfgData = "";



        download(nextServer);


    }

    /**
     * The config URL is the server's download name plus client and channel parameters. In dataMode
     * the request runs on OkHttp's background thread, and every response body is taken as config
     * whatever its status, while only a transport failure skips the server. In file mode an
     * existing cached file is reused without a download.
     */
    private void download(Server curserver) {



        String durl = curserver.getDownloadName() + "?client=android&channel=" + curserver.getChannel();
        Log.e(TAG, "downurl:" + durl + ":" + Constant.AppId);



        // dataMode keeps the config in memory (cfgData); the other mode caches it as a file under
        // Downloads/download, named by getOvpn.
        if (dataMode) {
            OkHttpClient client = new OkHttpClient();



            Request request = new Request.Builder()
                    .addHeader("AppId", Constant.AppId)
                    .addHeader("AppSecret", Constant.AppSecret)
                    .url(durl)
                    .get()
                    .build();
            Call call =client.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.i(TAG, "onFailure: ");
                    tryOneByOne();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    cfgData = response.body().string();
                    open(curserver);
                }
            });
            return;
        }
        // The cached file is kept between runs; startVpn deletes it when it holds a "code":500
        // body, so the next attempt downloads it again.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+"/download", curserver.getOvpn());
        if(file.exists()) {
            open(curserver);
        } else {
            DownLoadManager.getInstance().load(durl, new
                    ProgressCallBack<ResponseBody>(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+"/download",curserver.getOvpn()){
                        @Override
                        public void onSuccess(ResponseBody responseBody) {
                            Log.d(TAG, "download-success");
                            open(curserver);
                        }

                        @Override
                        public void progress(long progress, long total) {
                            Log.d(TAG, "progress-" + progress + ",total-" + total);
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.d(TAG, "download-error:" + e.getMessage());
                            // A failed download skips this server.
                            tryOneByOne();
                        }
                    });

        }
    }

    /**
     * Stores curserver both in ServerUtils, which CONNECTED reads back to save its IP, and in
     * server, which saveTime and the file path use. Any running tunnel is stopped before the new
     * one is prepared.
     */
    private void open(Server curserver){
        ServerUtils.getInstance().setServer(curserver);
        server = curserver;
        if (vpnStart) {
            // stopVpn clears vpnStart, which prepareVpn needs to be false so it starts rather than
            // stops.
            stopVpn();
        }
        prepareVpn();
    }

    /**
     * Cancels and drops the connection timeout; it does nothing when no timeout is pending.
     */
    public void stopTimer() {
        if(timer!=null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Clears vpnStart and stops OpenVpnApi, returning true; on an exception it also cancels the
     * timeout and returns false. status("connect") only logs.
     */
    public boolean stopVpn() {
        try {
            status("connect");
            vpnStart = false;
            OpenVpnApi.stop();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            stopTimer();
            return false;
        }
    }

    /**
     * With no tunnel up and the network check passing, VpnService.prepare returns an intent only
     * when user consent is still needed. In that case the consent screen is launched with REQ_CODE
     * and this method does not call startVpn; with consent already given it calls startVpn
     * directly. With no network it moves to the next server.
     */
    private void prepareVpn() {
        if (!vpnStart) {
            if (getInternetStatus()) {

                // Checking permission for the VPN service
                Intent intent = VpnService.prepare(ctx);

                if (intent != null) {
                    ctx.startActivityForResult(intent, REQ_CODE);
                } else {
                    startVpn();
                }

                status("connecting");
            } else {
                tryOneByOne();
            }

        } else {
            stopVpn();
        }
    }

    /**
     * Set on CONNECTED so that onResume reopens the last server after onPause has stopped it.
     */
    boolean needResume = false;
    /**
     * Takes the config from cfgData, or reads the cached file line by line as UTF-8. A body
     * containing "code":500 is treated as a server error: it reports failure and moves on.
     * Otherwise an 8000 ms timer is armed before OpenVpnApi.startVpn; unless isConnected is true
     * when it fires, the timer reports failure and tries the next server on the Timer thread.
     */
    public void startVpn() {
        try {

            String vpndata = "";
            if (dataMode){
                vpndata = cfgData;
            } else {
                File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+"/download", server.getOvpn());
                FileInputStream stream = new FileInputStream(file);
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream,"utf-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    vpndata += line + "\n";
                }
                reader.close();
                // In file mode vpnStart is set here; in dataMode it is set only when CONNECTED
                // arrives.
                vpnStart = true;

                Log.i(TAG, "connect:" + server.getIp());

                if(vpndata.contains("\"code\":500")){
                    file.delete();
                }
            }


            if(vpndata.contains("\"code\":500")){
                Log.e(TAG,"500了");

                saveTime(false);
                tryOneByOne();
                return;
            }


            // Stored in the field so that CONNECTED or the next tryOneByOne can cancel it.
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {

                    if (isConnected) {
                        return;
                    }

                    vpnStart = false;
                    saveTime(false);
                    tryOneByOne();

                }
            },8000);
            OpenVpnApi.startVpn(ctx, vpndata);


        } catch (IOException e) {
            Log.i(TAG, "ERROR:" + e.getMessage());
            tryOneByOne();
        }
    }

    /**
     * Uses the CheckInternetConnection created in start, so start must run before this.
     */
    public boolean getInternetStatus() {
        return connection.netCheck(ctx);
    }

    /**
     * Logs the state name; every branch is empty, so logging is its only effect.
     */
    public void status(String status) {

        Log.i("dddd status:", status);


        if (status.equals("connect")) {
        } else if (status.equals("connecting")) {
        } else if (status.equals("connected")) {
        } else if (status.equals("tryDifferentServer")) {
        } else if (status.equals("loading")) {
        } else if (status.equals("invalidDevice")) {
        } else if (status.equals("authenticationCheck")) {
        }
    }

    /**
     * The receiver is unregistered before the tunnel stops, so no state broadcast caused by the
     * stop is delivered to setStatus.
     */
    public void onPause() {
        Log.i(TAG, "onPause");
        LocalBroadcastManager.getInstance(ctx).unregisterReceiver(broadcastReceiver);

        if(server != null) {
            stopVpn();
        }
    }

    /**
     * Also called by start, when server is still null; after a successful connection and a pause,
     * it reopens the same server.
     */
    public void onResume() {
        Log.i(TAG, "onResume");
        LocalBroadcastManager.getInstance(ctx).registerReceiver(broadcastReceiver, new IntentFilter("connectionState"));

        if(server != null && needResume){
            open(server);
        }
    }

    /**
     * Logs and ignores a null state. CONNECTED reports success, cancels the timeout and stores the
     * server IP. DISCONNECTED reports failure and advances to the next server. RECONNECTING only
     * logs, and the remaining states are ignored.
     */
    public void setStatus(String connectionState) {

        if(connectionState == null){
            Log.i("ddddone","没有值");
            return;
        }else{
            Log.i("ddddddd one",connectionState);
        }
        // A state that arrives before any server was opened belongs to no attempt of this manager.
        if (server == null) {
            return;
        }

        switch (connectionState){
            case "CONNECTED":

                isConnected = true;

                vpnStart = true;
                status("connected");
                saveTime(true);
                over.onSuccess();
                stopTimer();
                needResume = true;

               Server ser = ServerUtils.getInstance().getCurrentServer();
               // Saved under "SELECT" in "VPN_Check"; start reads it back into selectIp.
               SPUtils.getInstance("VPN_Check").put("SELECT",ser.getIp());

                break;
            case "WAIT":
                break;
            case "AUTH":
                break;
            case "RECONNECTING":
                status("connecting");
                break;
            case "NONETWORK":
                break;
            case "NOPROCESS":
                break;


            case "DISCONNECTED":
                status("connect");
                vpnStart = false;
                saveTime(false);
                tryOneByOne();

                break;
            case "CONNECTRETRY":
        }

    }
}
