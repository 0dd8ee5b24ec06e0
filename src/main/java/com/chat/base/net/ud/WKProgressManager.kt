package com.chat.base.net.ud

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap

/**
 * Upload progress by tag (a message's clientSeq, a file path): whoever shows it registers under
 * the tag, whoever uploads seeks it. Listeners hear it on the main thread; at 100 the transfer is
 * done and they also hear onSuccess.
 */
class WKProgressManager private constructor() {

    interface IProgress {
        fun onProgress(tag: Any?, progress: Int)
        fun onSuccess(tag: Any?, path: String?)
        fun onFail(tag: Any?, msg: String?)
    }

    companion object {
        private val shared by lazy { WKProgressManager() }

        fun getInstance(): WKProgressManager = shared
    }

    private val listeners = ConcurrentHashMap<Any, IProgress>()
    private val main = Handler(Looper.getMainLooper())

    fun registerProgress(tag: Any, listener: IProgress) {
        listeners[tag] = listener
    }

    fun unregisterProgress(tag: Any) {
        listeners.remove(tag)
    }

    fun seekProgress(tag: Any, progress: Int) {
        main.post {
            val listener = listeners[tag] ?: return@post
            listener.onProgress(tag, progress)
            if (progress >= 100) listener.onSuccess(tag, null)
        }
    }
}
