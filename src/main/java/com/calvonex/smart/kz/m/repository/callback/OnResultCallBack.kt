package com.calvonex.smart.kz.m.repository.callback

abstract class OnResultCallBack<T> {
    abstract fun onSuccess(t: T)

    /**
     * code and errorMsg are the server's when it refuses; a network failure gives a message that
     * starts with "网络".
     */
    abstract fun onError(code: Int, errorMsg: String)
}
