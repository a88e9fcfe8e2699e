/*
 * A Retrofit interface with two asynchronous calls whose results come through the Callback
 * argument; getFlocks posts a String body and expects a Flock array.
 */
package it.quanoto.app.network;

import it.quanoto.app.beans.Flock;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;

/**
 * Interfaccia degli end-point del nostro WebServer
 */
public interface NetworkService {

    @GET("/getBaseUrl")
    void getBaseUrl(Callback<String> result);

    @POST("/getFlocks")
    void getFlocks(@Body String c, Callback<Flock[]> result);
}
