/*
 * Listens continuously for a wake word and invokes onWakeWordDetected when the recognizer's
 * partial or final text matches, holding a partial wake lock while detection runs. init connects
 * the callbacks, startDetection takes the lock and starts recognition, and stopDetection undoes
 * both; release also frees the recognizer.
 */
package com.pelrebex.voiceassistant.wake

import android.content.Context
import android.os.PowerManager
import android.util.Log
import com.pelrebex.voiceassistant.asr.SpeechRecognitionManager

class WakeWordDetector(private val context: Context) {
    
    private val tag = "WakeWordDetector"
    private val speechRecognizer = SpeechRecognitionManager(context)
    
    private var wakeLock: PowerManager.WakeLock? = null
    private var isDetecting = false
    
    var onWakeWordDetected: (() -> Unit)? = null
    
    fun init() {
        speechRecognizer.init()
        
        speechRecognizer.onFinalResult = { text ->
            if (speechRecognizer.matchWakeWord(text)) {
                Log.d(tag, "检测到唤醒词: $text")
                onWakeWordDetected?.invoke()
            } else {
                Log.d(tag, "未检测到唤醒词，继续监听: $text")
            }
        }
        
        // Checking partial results as well lets a match be reported before the utterance is
        // finalized.
        speechRecognizer.onPartialResult = { text ->
            if (speechRecognizer.matchWakeWord(text)) {
                Log.d(tag, "部分结果检测到唤醒词: $text")
                onWakeWordDetected?.invoke()
            }
        }
        
        speechRecognizer.onError = { error ->
            Log.w(tag, "唤醒检测错误: $error，将自动重启")
        }
    }
    
    fun startDetection() {
        if (isDetecting) return
        
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "VoiceAssistant::WakeWordDetector"
        )
        // The timeout makes the system release the lock after 10,800,000 ms (3 hours) even if
        // stopDetection is never called.
        wakeLock?.acquire(10800000L)
        
        isDetecting = true
        speechRecognizer.startListening()
        Log.d(tag, "开始检测唤醒词")
    }
    
    fun stopDetection() {
        if (!isDetecting) return
        
        isDetecting = false
        speechRecognizer.stopListening()
        
        wakeLock?.let {
            // The isHeld check is needed because the timed lock may already have expired, and
            // releasing a wake lock that is not held throws.
            if (it.isHeld) {
                it.release()
            }
        }
        wakeLock = null
        
        Log.d(tag, "停止检测唤醒词")
    }
    
    fun release() {
        stopDetection()
        speechRecognizer.release()
    }
    
    fun isDetecting(): Boolean = isDetecting
}
