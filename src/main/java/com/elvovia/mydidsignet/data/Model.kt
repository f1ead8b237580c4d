/*
 * Adapters built once from the shared moshi, used for converting DigitalIdData and UserInfo.
 */
package com.elvovia.mydidsignet.data

import com.elvovia.mydidsignet.api.moshi
import com.squareup.moshi.JsonAdapter

val digitalIdDataAdapter: JsonAdapter<DigitalIdData> = moshi.adapter(DigitalIdData::class.java)

val userInfoDataAdapter: JsonAdapter<UserInfo> = moshi.adapter(UserInfo::class.java)
