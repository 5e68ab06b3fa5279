/*
 * Logs the result of the timing report that VpnMgr.saveTime sends: a network failure's message at
 * debug level, or the full response body at info level. Nothing is retried.
 */
package com.syverex.shop;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

class SaveTimeCallback implements Callback {
    final VpnMgr vpnMgr;

    /**
     * Construct SaveTimeCallback with reference to VpnMgr
     */
    SaveTimeCallback(VpnMgr vpnMgr) {
        this.vpnMgr = vpnMgr;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.d(VpnMgr.TAG, "t onFailure: " + e.getMessage());
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        Log.i(VpnMgr.TAG, "over savetime" + response.body().string());
    }
}
