/*
 * Carries a nullable full name and ID number, converted to and from JSON by one adapter.
 */
package com.elvovia.mydidsignet.data

import com.squareup.moshi.Json

data class UserInfo(
    @Json(name="fullName") val fullName: String?,
    @Json(name="idNumber") val idNumber: String?,
) {
    companion object {
        /**
         * Result is null whenever the adapter returns null.
         */
        fun fromJson(json: String): UserInfo? = userInfoDataAdapter.fromJson(json)
    }
    fun toJson(): String {
        return userInfoDataAdapter.toJson(this)
    }
}
