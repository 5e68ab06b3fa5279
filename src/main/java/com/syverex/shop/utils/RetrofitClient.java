package com.syverex.shop.utils;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.schedulers.Schedulers;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClient {

    /** The base url of the next client; it must end with "/". */
    public static String baseUrl = "";

    private final Retrofit retrofit;

    private RetrofitClient() {
        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }

    /** A client for the current baseUrl. */
    public static RetrofitClient getInstance() {
        return new RetrofitClient();
    }

    public <T> T create(Class<T> service) {
        return retrofit.create(service);
    }

    /** Runs the call on an io thread, off the main thread; the observer is told on that io thread. */
    public static <T> void execute(Observable<T> observable, Observer<T> observer) {
        observable.subscribeOn(Schedulers.io()).subscribe(observer);
    }
}
