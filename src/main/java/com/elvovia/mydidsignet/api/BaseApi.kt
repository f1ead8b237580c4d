/*
 * Builds an ApiService for the sandbox or the live host, decoding JSON with the shared moshi
 * instance.
 */
package com.elvovia.mydidsignet.api

import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

object BaseApi {

    fun retrofitService(isSandbox: Boolean): ApiService {
        val BASE_URL = if (isSandbox)
            "https://uat.api.example/"
        else
            "https://api.example/"

        // Each call builds a new Retrofit instance.
        return Retrofit.Builder()
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .baseUrl(BASE_URL)
            .build()
            .create(ApiService::class.java)
    }

}
