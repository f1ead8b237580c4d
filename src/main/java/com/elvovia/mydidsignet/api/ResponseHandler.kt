/*
 * Rebuilds a Resource as the same variant, carrying over its data, error message or throwable;
 * apiRequest passes its results through it.
 */
package com.elvovia.mydidsignet.api

import com.elvovia.mydidsignet.data.Resource

object ResponseHandler {

    /**
     * The when is exhaustive because Resource is sealed, so any new subclass needs a branch here.
     */
    fun <T> handleResponse(response: Resource<T>): Resource<T> {
        return when (response) {
            is Resource.Success -> {
                handleSuccess(data = response.data)
            }
            is Resource.Error -> {
                handleError(error = response.errorMsg)
            }
            is Resource.Exception -> {
                handleException(thr = response.throwable)
            }
        }
    }


    private fun <T> handleSuccess(data: T): Resource<T> {
        return Resource.Success(data = data)
    }


    private fun <T> handleError(error: String?): Resource<T> {
        return Resource.Error(errorMsg = error)
    }

    /**
     * Only the throwable is carried over, so the result's errorMsg is the default null.
     */
    private fun <T> handleException(thr: Throwable): Resource<T> {
        return Resource.Exception(throwable = thr)
    }
}
