/*
 * Builds and caches Retrofit instances of ApiInterface against four base URLs, all with Gson
 * conversion and a shared TLS setup. The main and location instances use the configured server
 * URL, the test instance a fixed app-mode URL, and the maps instance a URL from preferences.
 * Outside release builds three of the caches are rebuilt on every call, so the current server or
 * maps URL is read each time; the test instance is built once. httpClient adds 40-second timeouts
 * and a locale header, while the location and maps clients add only logging before httpClientTLS
 * sets up sockets and connection specs.
 */
package com.obvalin.retrofit2;

import android.content.Context;

import com.obvalin.appdata.Config;
import com.obvalin.appdata.Dependencies;
import com.obvalin.structure.BaseApplication;
import com.obvalin.utility.Prefs;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.TlsVersion;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RestClient {

    /**
     * Each cache is written only by its own getter and is reused once built while
     * Config.isRelease() is true.
     */
    private static Retrofit retrofitApi;
    private static Retrofit retrofitTestApi;
    private static Retrofit retrofitLocation;

    private static Retrofit retrofitJungleApi;

    public static ApiInterface getApiInterface(Context context) {
        if (retrofitApi == null || !Config.isRelease()) {
            try {
                Retrofit.Builder retrofitBuilder = new Retrofit.Builder()
                        .baseUrl(Config.getServerUrl(context))
                        .addConverterFactory(GsonConverterFactory.create());
                retrofitApi = retrofitBuilder.client(httpClient(context).build()).build();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // create returns a new proxy on each call; only the Retrofit instance is cached.
        return retrofitApi.create(ApiInterface.class);
    }


    public static ApiInterface getApiTestInterface(Context context) {
        try {
            // This instance is built once and never rebuilt, regardless of release mode.
            if (retrofitTestApi == null) {
                Retrofit.Builder retrofitBuilder = new Retrofit.Builder()
                        .baseUrl(Config.AppMode.NADEEM.getServerUrl())
                        .addConverterFactory(GsonConverterFactory.create());
                retrofitTestApi = retrofitBuilder.client(httpClient(context).build()).build();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retrofitTestApi.create(ApiInterface.class);
    }


    public static ApiInterface getApiInterfaceForLocationUpdate(Context context) {
        if (retrofitLocation == null || !Config.isRelease()) {
            try {
                Retrofit.Builder retrofitBuilder = new Retrofit.Builder()
                        .baseUrl(Config.getServerUrl(context))
                        .addConverterFactory(GsonConverterFactory.create());
                // It uses the same base URL as getApiInterface, but its client has no timeouts or
                // locale header set, so OkHttp's default timeouts apply.
                retrofitLocation = retrofitBuilder.client(httpClientForLocation().build()).build();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return retrofitLocation.create(ApiInterface.class);
    }


    public static ApiInterface getJungleMapsApi(){
        if (retrofitJungleApi == null || !Config.isRelease()) {
            try {
                String mapsUrl = Prefs.with(BaseApplication.get()).getString("obvalin_maps_api_url", "https://nominatim-api.geo.example/");
                // Retrofit rejects a base URL whose path does not end in a slash, so a slash is
                // appended to a stored value that lacks one.
                if (!mapsUrl.endsWith("/")) {
                    mapsUrl = mapsUrl + "/";
                }
                Retrofit.Builder retrofitBuilder = new Retrofit.Builder()
                        .baseUrl(mapsUrl)
                        .addConverterFactory(GsonConverterFactory.create());
                retrofitJungleApi = retrofitBuilder.client(httpClientForLocation().build()).build();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return retrofitJungleApi.create(ApiInterface.class);
    }

    private static OkHttpClient.Builder httpClient(Context context) {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        httpClient.protocols(Collections.singletonList(Protocol.HTTP_1_1));
        httpClient.readTimeout(40, TimeUnit.SECONDS);
        httpClient.writeTimeout(40, TimeUnit.SECONDS);
        httpClient.connectTimeout(40, TimeUnit.SECONDS);
        httpClient.addInterceptor(logging); // for logging
        // Every request gets an accept-language header for the current locale, and header()
        // replaces any value the call already set. The context is captured when the client is
        // built.
        httpClient.addInterceptor(chain -> {
            Request oldRequest = chain.request();
            Request newRequest = oldRequest.newBuilder()
                    .header("accept-language", Dependencies.getStringLocale(context))
                    .build();
            return chain.proceed(newRequest);
        });
        return httpClientTLS(httpClient);
    }

    private static OkHttpClient.Builder httpClientForLocation() {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        httpClient.protocols(Collections.singletonList(Protocol.HTTP_1_1));
        httpClient.addInterceptor(logging); // for logging
        return httpClientTLS(httpClient);
    }

    private static OkHttpClient.Builder httpClientTLS(OkHttpClient.Builder httpClient) {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trusted certificates.
            factory.init((KeyStore) null);
            TrustManager[] trustManagers = factory.getTrustManagers();
            // When there is exactly one X509TrustManager, it is passed along with the socket
            // factory. Otherwise the single-argument overload is used.
            if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                // Create an SSLSocketFactory with default configuration.
                httpClient.sslSocketFactory(new TLSSocketFactory());
            } else {
                X509TrustManager trustManager = (X509TrustManager) trustManagers[0];
                // Create an SSLSocketFactory that uses the given X509TrustManager.
                httpClient.sslSocketFactory(new TLSSocketFactory(), trustManager);
            }
            // The specs are a TLS 1.2-only variant of COMPATIBLE_TLS, then COMPATIBLE_TLS itself,
            // then CLEARTEXT, which is needed for plain http URLs to be allowed.
            ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.COMPATIBLE_TLS)
                    .tlsVersions(TlsVersion.TLS_1_2)
                    .build();
            List<ConnectionSpec> specs = new ArrayList<>();
            specs.add(cs);
            specs.add(ConnectionSpec.COMPATIBLE_TLS);
            specs.add(ConnectionSpec.CLEARTEXT);
            httpClient.connectionSpecs(specs);
        } catch (Exception exc) {
            exc.printStackTrace();

        }
        return httpClient;
    }

}
