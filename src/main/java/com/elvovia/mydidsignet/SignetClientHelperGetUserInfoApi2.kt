package com.elvovia.mydidsignet

import com.elvovia.mydidsignet.api.BaseApi
import com.elvovia.mydidsignet.data.DigitalIdData
import com.elvovia.mydidsignet.data.UserInfo
import retrofit2.Response

suspend fun signetClientHelperGetUserInfoApi2(
    data: DigitalIdData,
    sessionID: String,
    signetClientHelper: SignetClientHelper
): Response<UserInfo> {
    // This changes the caller's object, so the session ID stays set on data after the call
    // returns.
    data.sessionId = sessionID
    // Falls back to the sandbox host when no environment is set
    val isSandbox = signetClientHelper.isSandbox ?: true
    return BaseApi.retrofitService(isSandbox).getUserInfoApi(data = data)
}
