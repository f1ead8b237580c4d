/*
 * Body of the verify request, converted by the shared Moshi adapter; fromJson gives null for a
 * JSON null and throws on malformed input, and sessionId is the only mutable field.
 */
package com.elvovia.mydidsignet.data

import com.squareup.moshi.Json

data class DigitalIdData(
    @Json(name = "version") val version: String?,
    @Json(name = "requestType") val requestType: String?,
    @Json(name = "rss") val rss: String?,
    @Json(name = "sessionId") var sessionId: String?,


    @Json(name = "payload")
    val payload: String?

) {
    companion object {
        fun fromJson(json: String): DigitalIdData? = digitalIdDataAdapter.fromJson(json)
    }

    fun toJson(): String = digitalIdDataAdapter.toJson(this)
}
