package com.pelrebex.voiceassistant

import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.pelrebex.voiceassistant.service.VoiceAssistantManager
import com.pelrebex.voiceassistant.service.VoiceService
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers.getField
import stubs.BackendStandIn

/** What the tests do as the user, and as the phone's speech engines, around the launched app. */
object TestApp {

    fun text(activity: MainActivity, id: Int): String = activity.findViewById<TextView>(id).text.toString()

    fun shown(activity: MainActivity, id: Int): Boolean = activity.findViewById<View>(id).visibility == View.VISIBLE

    fun type(activity: MainActivity, id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    fun click(activity: MainActivity, id: Int) = activity.findViewById<Button>(id).performClick()

    fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Sends a code to [phone] and logs in with it, as the user would. */
    fun loginByPhone(activity: MainActivity, phone: String = "13800138000") {
        type(activity, R.id.etPhone, phone)
        click(activity, R.id.btnSendCode)
        AppHost.waitUntil { BackendStandIn.lastCode(phone) != null }
        type(activity, R.id.etCode, BackendStandIn.lastCode(phone)!!)
        click(activity, R.id.btnLogin)
        AppHost.waitUntil { shown(activity, R.id.layoutMain) }
    }

    /** A logged-in app whose assistant is waiting for the wake word. */
    fun assistant(): Pair<MainActivity, VoiceAssistantManager> {
        val activity = AppHost.launch().get()
        loginByPhone(activity)
        return activity to service(activity).getAssistantManager()
    }

    /** The service the activity is bound to; its speech engine reports ready, as the phone's would. */
    fun service(activity: MainActivity): VoiceService {
        AppHost.waitUntil { getField<VoiceService?>(activity, "voiceService") != null }
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        return getField(activity, "voiceService")
    }

    /** The recognizer behind the wake word detector ("wakeWordDetector") or the listener ("continuousListener"). */
    fun recognizer(manager: VoiceAssistantManager, part: String): ShadowSpeechRecognizer =
        shadowOf(getField<SpeechRecognizer>(getField<Any>(getField<Any>(manager, part), "speechRecognizer"), "speechRecognizer"))

    fun results(vararg candidates: String) = Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(*candidates))
    }

    fun spoken(): List<String> = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList

    /** The wake word, then the listening that follows the confirmation. */
    fun wake(manager: VoiceAssistantManager) {
        recognizer(manager, "wakeWordDetector").triggerOnPartialResults(results("小智"))
        advance(1000)
    }

    fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** The stand-in backend's reply to [message], handled by [agents]. */
    fun reply(message: String, agents: String) = "收到你的请求：「$message」。已由${agents}智能体处理完成。"

    fun lastRequest(path: String) = BackendStandIn.requests.last { it.first == path }.second
}
