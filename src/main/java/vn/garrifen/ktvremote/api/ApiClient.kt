/*
 * Holds one shared Retrofit ApiService and the headers sent with every request. Each setter marks
 * the service stale, and the next getApiService call rebuilds the OkHttp client and Retrofit
 * instance while holding a lock on this object. Headers are not copied into the client: the
 * interceptor reads the shared map on every request.
 */
package vn.garrifen.ktvremote.api

import android.util.Log
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object ApiClient {

    private lateinit var apiService: ApiService
    /**
     * True until the first build and after any setter call; getApiService clears it before
     * building.
     */
    private var needsRebuild = true

    // Base URL Address
    private var baseUrl: String = ""

    /**
     * Must be a full HTTP or HTTPS URL before getApiService is first called, because Retrofit's
     * builder rejects an empty or malformed base URL.
     */
    fun setBaseUrl(value: String) {
        baseUrl = value
        needsRebuild = true
    }

    // Headers
    private val headers = mutableMapOf<String, String>()

    /**
     * Stored under the header name apikey, so it is sent with each request like any other header.
     */
    fun setApiKey(value: String) {
        putHeader("apikey", value)
        needsRebuild = true
    }

    fun getHeaders(): Map<String, String> {
        // Returns a copy, so callers cannot change the map the interceptor reads.
        return headers.toMap()
    }

    fun putHeader(key: String, value: String) {
        headers[key] = value
        needsRebuild = true
    }

    // api service
    fun getApiService(): ApiService {
        synchronized(this) {
            if (needsRebuild) {
                needsRebuild = false

                val httpClient = OkHttpClient.Builder()

                // Add an interceptor that sets the custom headers
                try {
                    httpClient.addInterceptor(HeaderInterceptor)
                } catch (e: Exception) {
                    Log.e("SMCLog", "----- error api: ${e.message}")
                    e.printStackTrace()
                }


                // Configure timeouts
                httpClient.connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)

                // Build the OkHttpClient
                val okHttpClient = httpClient.build()

                // Retrofit setup
                val retrofit = Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(okHttpClient)
                    .build()

                apiService = retrofit.create(ApiService::class.java)
            }

            return apiService
        }
    }

    // Header interceptor to add the custom headers
    private object HeaderInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val original = chain.request()

            val request = original.newBuilder()
                .method(original.method, original.body)
                .apply {
                    // Uses header rather than addHeader, so each key replaces any value the
                    // request already carried for it.
                    headers.forEach { (key, value) ->
                        header(key, value)
                    }
                }
                .build()

            return chain.proceed(request)
        }
    }


}
