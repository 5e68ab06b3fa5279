package com.syverex.shop.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import me.goldze.mvvmhabit.http.download.ProgressCallBack;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads a VPN config (with the AppId and AppSecret headers) into the callback's folder and file.
 */
public class DownLoadManager {
    private static final DownLoadManager ins = new DownLoadManager();
    private final OkHttpClient client = new OkHttpClient();

    public static DownLoadManager getInstance() {
        return ins;
    }

    /**
     * Saves the body under callBack's folder and file name, telling progress as it goes, then
     * onSuccess; any failure, an HTTP error status among them, goes to onError and leaves no file.
     */
    public void load(String url, ProgressCallBack<ResponseBody> callBack) {
        Request request = new Request.Builder()
                .addHeader("AppId", Constant.AppId)
                .addHeader("AppSecret", Constant.AppSecret)
                .url(url)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callBack.onError(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                File file = new File(callBack.destFileDir, callBack.destFileName);
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    file.getParentFile().mkdirs();
                    long total = body.contentLength();
                    long done = 0;
                    byte[] buf = new byte[8192];
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                        for (int n; (n = in.read(buf)) != -1; ) {
                            out.write(buf, 0, n);
                            done += n;
                            callBack.progress(done, total);
                        }
                    }
                    callBack.onSuccess(body);
                } catch (IOException e) {
                    file.delete();
                    callBack.onError(e);
                }
            }
        });
    }
}
