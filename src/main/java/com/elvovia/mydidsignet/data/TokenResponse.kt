/*
 * Holds a Moshi-mapped reply carrying a result string and a session ID.
 */
package com.elvovia.mydidsignet.data

import com.squareup.moshi.Json

data class TokenResponse(
    @Json(name="result") val result: String,
    @Json(name="sessionId") val sessionId: String,
)
