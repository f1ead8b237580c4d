/*
 * Declares two JSON POST endpoints as suspend calls; each returns the raw Response, so callers can
 * check the status and the error body.
 */
package com.elvovia.mydidsignet.api

import com.elvovia.mydidsignet.data.DigitalIdData
import com.elvovia.mydidsignet.data.TokenInfo
import com.elvovia.mydidsignet.data.TokenResponse
import com.elvovia.mydidsignet.data.UserInfo
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

interface ApiService {


    /**
     * Leading slashes resolve these paths from the base URL's host root.
     */
    @POST("/Token/Token2")
    @Headers("Content-Type: application/json")
    suspend fun getToken2Api(@Body tokenInfo: TokenInfo): Response<TokenResponse>

    @POST("/Token/Token3/verify")
    @Headers("Content-Type: application/json")
    suspend fun getUserInfoApi(@Body data: DigitalIdData): Response<UserInfo>
}
