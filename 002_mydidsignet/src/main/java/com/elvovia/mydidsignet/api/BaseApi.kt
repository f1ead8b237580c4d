/*
 * Builds a new Retrofit ApiService on each call, aimed at the sandbox or production host, with
 * Moshi converting JSON.
 */
package com.elvovia.mydidsignet.api

import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

object BaseApi {
    fun retrofitService(isSandbox: Boolean): ApiService {
        // Both hosts end in a slash, which Retrofit requires of a base URL.
        val baseUrl = if (isSandbox) "https://uat.service.example/" else "https://service.example/"
        return Retrofit.Builder()
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .baseUrl(baseUrl)
            .build()
            .create(ApiService::class.java)
    }
}
