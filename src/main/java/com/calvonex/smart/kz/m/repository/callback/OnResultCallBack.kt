/*
 * Receives one request's outcome from HttpSubscriber: onSuccess gets the data, and onError gets a
 * code and a message.
 */
package com.calvonex.smart.kz.m.repository.callback

abstract class OnResultCallBack<T> {
    abstract fun onSuccess(t: T)

    abstract fun onError(code: Int, errorMsg: String)
}
