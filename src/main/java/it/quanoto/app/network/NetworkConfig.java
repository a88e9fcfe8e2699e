/*
 * Builds Retrofit RestAdapters over OkHttp with 60-second connect and read timeouts.
 * getServerAdapter targets Constants.BASE_SERVER_URL with full logging and reuses one static
 * client, while getGenericAdapter accepts any base URL and log level and gets a new client on each
 * call. On Honeycomb and later, both run requests and callbacks on AsyncTask's thread pool, so
 * callbacks do not run on the main thread.
 */
package it.quanoto.app.network;

import android.os.AsyncTask;
import android.os.Build;

import com.squareup.okhttp.OkHttpClient;

import it.quanoto.app.utils.Constants;

import java.util.concurrent.TimeUnit;

import retrofit.RestAdapter;
import retrofit.client.Client;
import retrofit.client.OkClient;

public class NetworkConfig {

    private static Client mClient;

    public static RestAdapter getGenericAdapter(String baseurl, RestAdapter.LogLevel loglevel) {
        RestAdapter.Builder genericJSONAdapter = new RestAdapter.Builder()
                .setEndpoint(baseurl)
                .setClient(getGenericClient())
                .setLogLevel(loglevel);


        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            genericJSONAdapter.setExecutors(AsyncTask.THREAD_POOL_EXECUTOR,AsyncTask.THREAD_POOL_EXECUTOR);
        }

        return genericJSONAdapter.build();
    }

    public static RestAdapter getServerAdapter() {
        RestAdapter.Builder genericJSONAdapter = new RestAdapter.Builder()
                .setEndpoint(Constants.BASE_SERVER_URL)
                .setClient(getOkClient())
                .setLogLevel(RestAdapter.LogLevel.FULL);


        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            genericJSONAdapter.setExecutors(AsyncTask.THREAD_POOL_EXECUTOR,AsyncTask.THREAD_POOL_EXECUTOR);
        }

        return genericJSONAdapter.build();
    }


    private static Client getOkClient() {
        // Created on the first call; later calls return the same client.
        if(mClient==null) {
            OkHttpClient okHttpClient = new OkHttpClient();
            okHttpClient.setConnectTimeout(60000, TimeUnit.MILLISECONDS);
            okHttpClient.setReadTimeout(60000, TimeUnit.MILLISECONDS);
            mClient = new OkClient(okHttpClient);
        }
        return mClient;
    }

    /**
     * Unlike getOkClient, each call builds an independent client with the same timeouts.
     */
    private static Client getGenericClient() {
            OkHttpClient okHttpClient = new OkHttpClient();
            okHttpClient.setConnectTimeout(60000, TimeUnit.MILLISECONDS);
            okHttpClient.setReadTimeout(60000, TimeUnit.MILLISECONDS);
            return new OkClient(okHttpClient);
    }
}
