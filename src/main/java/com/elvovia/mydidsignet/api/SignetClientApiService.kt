/*
 * Holds the shared Moshi instance and apiRequest, which runs a Retrofit call on the IO dispatcher
 * and folds its outcome, or any caught Exception, into a Resource.
 */
package com.elvovia.mydidsignet.api

import com.elvovia.mydidsignet.data.Resource
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import retrofit2.Response

val moshi: Moshi = Moshi.Builder()
    .add(KotlinJsonAdapterFactory())
    .build()


suspend fun <T> apiRequest(
    call: suspend () -> Response<T>
): Resource<T> {
    return withContext(Dispatchers.IO) {
        try {
            val response: Response<T> = call()
            val body: T? = response.body()
            val errorBody: ResponseBody? = response.errorBody()
            // A 2xx reply with a null body goes to Error; Retrofit gives no errorBody for a 2xx,
            // so that message is null.
            if (response.isSuccessful && body != null) {
                ResponseHandler.handleResponse(Resource.Success(body))
            } else {
                ResponseHandler.handleResponse(Resource.Error(errorBody?.string()))
            }
        } catch (e: SocketTimeoutException) {
            e.printStackTrace()
            ResponseHandler.handleResponse(Resource.Exception(e))
        } catch (e: UnknownHostException) {
            ResponseHandler.handleResponse(Resource.Exception(e))
        } catch (e: Exception) {
            Resource.Exception(e)
        }
    }
}
