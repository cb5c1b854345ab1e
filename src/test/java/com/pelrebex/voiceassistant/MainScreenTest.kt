/*
 * Exercises main-screen buttons and switches, first while logged out and then with a running
 * assistant from TestApp.assistant. The tests cover the recognition settings dialogs and their
 * effect on the next recognizer intent, the battery-optimisation button's two paths, the guide's
 * font size, and the conference switch.
 */
package com.pelrebex.voiceassistant

import android.content.DialogInterface
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.speech.RecognizerIntent
import android.util.TypedValue
import android.widget.Switch
import android.widget.TextView
import com.pelrebex.voiceassistant.TestApp.click
import com.pelrebex.voiceassistant.TestApp.latestDialog
import com.pelrebex.voiceassistant.config.AppConfig
import com.pelrebex.voiceassistant.service.AssistantState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    @Test
    fun theAsrSettingsApplyTheAccentThenTheDialectToTheListener() {
        val loggedOut = AppHost.launch().get()
        click(loggedOut, R.id.btnAsrSettings)
        // Logged out, the settings button only shows a toast.
        assertEquals("请先登录并启动助手", ShadowToast.getTextOfLatestToast())

        val (activity, manager) = TestApp.assistant()
        click(activity, R.id.btnAsrSettings)
        // Two lists are answered in turn: position 3 of the first and position 1 of the second.
        // These are expected to give HEAVY accent and CANTONESE dialect.
        latestDialog().listView.performItemClick(null, 3, 3)
        latestDialog().listView.performItemClick(null, 1, 1)
        assertEquals(AppConfig.AccentLevel.HEAVY, manager.currentAccentLevel())
        assertEquals(AppConfig.DialectMode.CANTONESE, manager.currentDialectMode())
        assertEquals("✅ 识别设置已生效，下一轮聆听时使用新参数", ShadowToast.getTextOfLatestToast())

        // The new settings apply from the next round, so a wake is needed before the recognizer
        // intent carries zh-HK.
        TestApp.wake(manager)
        val intent = TestApp.recognizer(manager, "continuousListener").lastRecognizerIntent
        assertEquals("zh-HK", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
    }

    @Test
    fun theBatteryButtonToastsWhenExemptElseOpensTheSettingsPage() {
        val (activity, _) = TestApp.assistant()
        // The shadow power manager decides whether the app counts as exempt.
        val power = shadowOf(activity.getSystemService(PowerManager::class.java))
        power.setIgnoringBatteryOptimizations(activity.packageName, true)
        click(activity, R.id.btnBatteryOpt)
        assertEquals("已经在电池白名单内，无需操作 ✅", ShadowToast.getTextOfLatestToast())

        power.setIgnoringBatteryOptimizations(activity.packageName, false)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Cleared so that nextStartedActivity returns only the activity started by the dialog.
        app.clearNextStartedActivities()
        click(activity, R.id.btnBatteryOpt)
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Advancing by zero runs work already posted, such as the start of the settings activity.
        TestApp.advance(0)
        val opened = app.nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, opened.action)
        assertEquals(Uri.parse("package:${activity.packageName}"), opened.data)
    }

    @Test
    fun theGuideOpensInASmallerFont() {
        val (activity, _) = TestApp.assistant()
        click(activity, R.id.btnGuide)
        val message = latestDialog().findViewById<TextView>(android.R.id.message)!!
        assertTrue(latestDialog().isShowing)
        assertTrue(message.text.contains("你的 4 个问题，这里一次性回答"))
        // 12.5sp is converted with the activity's display metrics and compared within 0.01px.
        val size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12.5f, activity.resources.displayMetrics)
        assertEquals(size, message.textSize, 0.01f)
    }

    @Test
    fun theConferenceSwitchSetsAndAnnouncesTheModeOnceTheServiceIsBound() {
        val loggedOut = AppHost.launch().get()
        ShadowToast.reset()
        // Without a bound service, toggling the switch shows no toast.
        loggedOut.findViewById<Switch>(R.id.switchConference).isChecked = true
        assertEquals(null, ShadowToast.getTextOfLatestToast())

        val (activity, manager) = TestApp.assistant()
        val switch = activity.findViewById<Switch>(R.id.switchConference)
        // Every toggle announces the mode it switched to.
        switch.isChecked = true
        assertEquals("已切换会议模式：录音1-3小时，说\"会议完毕\"结束", ShadowToast.getTextOfLatestToast())
        switch.isChecked = false
        assertEquals("已切换普通模式：说话后结尾说\"完毕\"", ShadowToast.getTextOfLatestToast())
        // The switch is left on, so the wake below enters CONFERENCE_LISTENING instead of
        // LISTENING.
        switch.isChecked = true
        TestApp.wake(manager)
        assertEquals(AssistantState.CONFERENCE_LISTENING, manager.state)
    }
}
