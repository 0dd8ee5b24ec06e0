package com.chat.base.net.ud

import android.os.Handler
import android.os.Looper
import com.chat.base.net.OkHttpUtils
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

/**
 * Downloads a URL to a file with the API client, telling the listener on the main thread: the
 * progress (0 to 100, or -1 while the size is unknown), then the saved path or why it failed. A
 * failed or cancelled download leaves no partial file.
 */
class WKDownloader private constructor() {

    companion object {
        private val shared by lazy { WKDownloader() }

        fun getInstance(): WKDownloader = shared
    }

    /** The same downloader, as older Java callers name it. */
    object Companion_2 {
        @JvmStatic
        fun getInstance(): WKDownloader = shared
    }

    private val calls = ConcurrentHashMap<String, Call>()
    private val main = Handler(Looper.getMainLooper())

    fun download(url: String, savePath: String, listener: WKProgressManager.IProgress) {
        val key = "$url|$savePath"
        val call = try {
            OkHttpUtils.getInstance().okHttpClient.newCall(Request.Builder().url(url).build())
        } catch (e: IllegalArgumentException) {
            main.post { listener.onFail(url, e.message) }
            return
        }
        calls.put(key, call)?.cancel()
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                calls.remove(key, call)
                // A call replaced by a newer download of the same url and path leaves the file to it.
                if (calls[key] == null) File(savePath).delete()
                main.post { listener.onFail(url, e.message) }
            }

            override fun onResponse(call: Call, response: Response) {
                val file = File(savePath)
                try {
                    response.use {
                        if (!it.isSuccessful) throw IOException("HTTP " + it.code)
                        val body = it.body ?: throw IOException("empty body")
                        val total = body.contentLength()
                        file.parentFile?.mkdirs()
                        body.byteStream().use { input ->
                            if (call.isCanceled()) throw IOException("Canceled")
                            file.outputStream().use { output ->
                                val buffer = ByteArray(8192)
                                var done = 0L
                                var reported = -2
                                while (true) {
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    if (call.isCanceled()) throw IOException("Canceled")
                                    output.write(buffer, 0, read)
                                    done += read
                                    val progress = if (total > 0) (done * 100 / total).toInt() else -1
                                    if (progress != reported) {
                                        reported = progress
                                        main.post { listener.onProgress(url, progress) }
                                    }
                                }
                            }
                        }
                    }
                    calls.remove(key, call)
                    main.post { listener.onSuccess(url, savePath) }
                } catch (e: IOException) {
                    onFailure(call, e)
                }
            }
        })
    }

    fun cancel(url: String, savePath: String) {
        calls.remove("$url|$savePath")?.cancel()
    }
}
