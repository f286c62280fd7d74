/*
 * Adapts an RxJava stream to an OnResultCallBack and ties it to an Android Lifecycle. It registers
 * as an observer when constructed and unregisters when the stream ends with an error or completes.
 * If the lifecycle reaches ON_DESTROY first, dispose stops any further delivery to the callback.
 */
package com.calvonex.smart.kz.m.repository.subscriber

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.OnLifecycleEvent
import com.calvonex.smart.kz.m.repository.ApiException
import com.calvonex.smart.kz.m.repository.callback.OnResultCallBack
import io.reactivex.observers.DisposableObserver
import java.io.IOException

/**
 * Hands one request's result to callBack, and nothing once the screen's lifecycle is destroyed.
 * A refusal keeps the server's code and message; a network failure is a message starting with
 * "网络".
 */
class HttpSubscriber<T>(private val callBack: OnResultCallBack<T>, private val lifecycle: Lifecycle)
    : DisposableObserver<T>(), LifecycleObserver {

    /**
     * Registers before HttpManager subscribes it, so a screen destroyed mid-request is already
     * being watched.
     */
    init {
        lifecycle.addObserver(this)
    }

    /**
     * Disposing cuts the stream, so a reply that arrives after the screen is gone never reaches
     * callBack.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onLifecycleDestroy() = dispose()

    override fun onNext(t: T) = callBack.onSuccess(t)

    /**
     * Unregisters first, so a failed request leaves no observer on the lifecycle. Example:
     * ApiException(500, "Busy") becomes onError(500, "Busy"). Any IOException becomes code -1 with
     * a fixed network message. Anything else becomes code -1 with the throwable's message, or its
     * toString when there is no message.
     */
    override fun onError(e: Throwable) {
        lifecycle.removeObserver(this)
        when (e) {
            is ApiException -> callBack.onError(e.code, e.message ?: "")
            is IOException -> callBack.onError(-1, "网络连接失败")
            else -> callBack.onError(-1, e.message ?: e.toString())
        }
    }

    /**
     * The data has already arrived through onNext, so completion only unregisters.
     */
    override fun onComplete() = lifecycle.removeObserver(this)
}
