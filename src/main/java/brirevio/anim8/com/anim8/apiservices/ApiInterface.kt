/*
 * Retrofit service interface for the backend endpoints; each method returns an RxJava Observable
 * that makes the call once subscribed. Every method takes the content type header as an argument,
 * and the authenticated calls also take the Authorization header, so callers build the full header
 * strings themselves. Most authenticated calls also take the client header. Path placeholders are
 * filled from the @Path arguments.
 */
package brirevio.anim8.com.anim8.apiservices

import brirevio.anim8.com.anim8.CLIENT_ID
import brirevio.anim8.com.anim8.KEY_AUTHOTICATION
import brirevio.anim8.com.anim8.KEY_CONTENT_TYPE
import brirevio.anim8.com.anim8.apiservices.model.ModelClient
import brirevio.anim8.com.anim8.apiservices.model.ModelCommon
import brirevio.anim8.com.anim8.apiservices.model.ModelDashboard
import brirevio.anim8.com.anim8.apiservices.model.ModelJobItem
import brirevio.anim8.com.anim8.apiservices.model.ModelJobWrapper
import brirevio.anim8.com.anim8.apiservices.model.ModelPhoneNumberVerification
import brirevio.anim8.com.anim8.apiservices.model.ModelTransactionRequest
import brirevio.anim8.com.anim8.apiservices.model.ModelTransactionWrapper

import io.reactivex.Observable

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

interface ApiInterface {

    /**
     * The relative path resolves against the Retrofit base URL; a leading slash would make it
     * start from the host root instead.
     */
    @GET("dash")
    fun dash(@Header(KEY_CONTENT_TYPE) contentType: String, @Header(KEY_AUTHOTICATION) token: String, @Header(CLIENT_ID) client: String): Observable<ModelDashboard>

    @GET("jobs/{type}")
    fun jobs(@Header(KEY_CONTENT_TYPE) contentType: String, @Header(KEY_AUTHOTICATION) token: String, @Header(CLIENT_ID) client: String, @Path("type") type: String): Observable<ModelJobWrapper>

    /**
     * Unlike the other authenticated calls, it sends no client header, and the response is parsed
     * as a JSON array into a list.
     */
    @GET("clients")
    fun clients(@Header(KEY_CONTENT_TYPE) contentType: String, @Header(KEY_AUTHOTICATION) token: String): Observable<ArrayList<ModelClient>>

    /**
     * Same URL as confirm; the two differ only in the type the JSON body is parsed into.
     */
    @GET("validate/{phone}/{code}")
    fun validate(@Header(KEY_CONTENT_TYPE) contentType: String, @Path("phone") phone: String, @Path("code") code: String): Observable<ModelCommon>

    /**
     * Needs no token; Retrofit URL-encodes the phone and code values into the path.
     */
    @GET("validate/{phone}/{code}")
    fun confirm(@Header(KEY_CONTENT_TYPE) contentType: String, @Path("phone") phone: String, @Path("code") code: String): Observable<ModelPhoneNumberVerification>

    @GET("jobs/{jobid}/prints")
    fun prints(@Header(KEY_CONTENT_TYPE) contentType: String, @Header(KEY_AUTHOTICATION) token: String, @Header(CLIENT_ID) client: String, @Path("jobid") jobid: String): Observable<ArrayList<ModelJobItem>>

    @GET("transactions")
    fun transactionList(@Header(KEY_CONTENT_TYPE) contentType: String, @Header(KEY_AUTHOTICATION) token: String, @Header(CLIENT_ID) client: String): Observable<ModelTransactionWrapper>

    /**
     * Sends ModelTransactionRequest as the request body; the Response<Void> wrapper keeps the
     * status code and discards any response body.
     */
    @POST("transactions")
    fun transaction(@Header(KEY_CONTENT_TYPE) contentType: String, @Header(KEY_AUTHOTICATION) token: String, @Header(CLIENT_ID) client: String, @Body param: ModelTransactionRequest): Observable<Response<Void>>
}
