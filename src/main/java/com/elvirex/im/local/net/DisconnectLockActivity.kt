/*
 * Shows an elapsed-time counter since a start timestamp and keeps this screen open until a
 * "net_connected" endpoint call finishes it. A Timer ticks every second on its own thread, and its
 * callback posts the formatted text through the lifecycle coroutine scope. onDestroy cancels the
 * timer and unregisters the handler.
 */
package com.elvirex.im.local.net

import android.text.TextUtils
import android.view.KeyEvent
import androidx.lifecycle.coroutineScope
import com.chat.base.base.WKBaseActivity
import com.chat.base.endpoint.EndpointManager
import com.elvirex.im.local.R
import com.elvirex.im.local.databinding.ActDisconnectLockLayoutBinding
import com.lorvevan.wukongim.utils.DateUtils
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch

class DisconnectLockActivity :
    WKBaseActivity<ActDisconnectLockLayoutBinding>() {
    var timer: Timer? = null
    var startTimeMillis:Long=0

    override fun getViewBinding(): ActDisconnectLockLayoutBinding {
        return ActDisconnectLockLayoutBinding.inflate(layoutInflater)
    }

    override fun initView() {
        // If the extra is missing, the start defaults to now, so the counter starts from zero.
        startTimeMillis = intent.getLongExtra("startTimeMillis",System.currentTimeMillis())
        this.startDisconnectTimer {
            lifecycle.coroutineScope.launch {
                wkVBinding.tvDisconnectTimer.text= getString(R.string.disconnect_timer_str,it)
            }
        }
        EndpointManager.getInstance().setMethod("net_connected") {
          finish()
        }
    }
    override fun onDestroy() {
        super.onDestroy()
        this.stopTimer()
        EndpointManager.getInstance().remove("net_connected")
    }
    fun startDisconnectTimer(callBack: (String) -> Unit) {
        // Cancelling first keeps repeated calls from leaving two timers running.
        this.stopTimer()
        timer = Timer()
        timer?.schedule(object :TimerTask(){
            override fun run() {
                // A start of zero or less never updates the text.
                if (startTimeMillis>0){
                    val duration =System.currentTimeMillis()-startTimeMillis
                    // For example, 65,000 ms elapsed becomes 65 seconds.
                    val format = DateUtils.formatDuration(TimeUnit.MILLISECONDS.toSeconds(duration))
                    if (!TextUtils.isEmpty(format)) {
                        callBack(format)
                    }
                }
            }

        },0,1000)
    }

    private fun stopTimer(){
        timer?.let {
            timer?.cancel()
            timer = null
        }
    }
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Consuming back keeps the screen until "net_connected" finishes it.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
