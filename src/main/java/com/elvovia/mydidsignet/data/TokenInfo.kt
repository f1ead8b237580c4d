/*
 * Request body for the Token2 call, serialized as a token field.
 */
package com.elvovia.mydidsignet.data

import com.squareup.moshi.Json

data class TokenInfo(
    @Json(name = "token") val token: String
)
