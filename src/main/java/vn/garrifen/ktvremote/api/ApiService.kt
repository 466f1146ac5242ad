/*
 * Declares the Retrofit calls, each returning the raw response body.
 */
package vn.garrifen.ktvremote.api

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Url

interface ApiService {


    @GET("/app/cfg")
    fun getConfig(): Call<ResponseBody>

    /**
     * The url argument overrides the base URL, and the fields are sent form-encoded.
     */
    @FormUrlEncoded
    @POST
    fun postWithFields(@Url url: String, @FieldMap fields: Map<String, String>): Call<ResponseBody>


}
