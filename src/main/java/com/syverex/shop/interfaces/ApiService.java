package com.syverex.shop.interfaces;

import com.syverex.shop.model.BaseResponse;
import com.syverex.shop.model.ChannelModel;

import java.util.List;

import io.reactivex.Observable;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ApiService {

    /**
     * The VPN lines of a group, relative to RetrofitClient.baseUrl.
     */
    @GET("channel/list")
    Observable<BaseResponse<List<ChannelModel>>> channelGList(@Query("group") String group);
}
