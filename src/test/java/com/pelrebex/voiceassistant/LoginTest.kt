package com.pelrebex.voiceassistant

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.pelrebex.voiceassistant.TestApp.click
import com.pelrebex.voiceassistant.TestApp.latestDialog
import com.pelrebex.voiceassistant.TestApp.shown
import com.pelrebex.voiceassistant.TestApp.text
import com.pelrebex.voiceassistant.TestApp.type
import com.pelrebex.voiceassistant.login.LoginManager
import com.pelrebex.voiceassistant.service.AssistantState
import com.pelrebex.voiceassistant.service.VoiceService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    /**
     * A getter, so each use reads the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Opens the same preferences file by name so the tests can inspect what LoginManager stored.
     */
    private fun prefs() = app.getSharedPreferences("voice_assistant_secure", Context.MODE_PRIVATE)

    @Test
    fun sendCodeChecksTheNumberThenSendsItAndDisablesTheButton() {
        val activity = AppHost.launch().get()
        type(activity, R.id.etPhone, "1380013800")
        click(activity, R.id.btnSendCode)
        assertEquals("请输入11位手机号", ShadowToast.getTextOfLatestToast())
        assertNull(BackendStandIn.lastCode("1380013800"))

        type(activity, R.id.etPhone, "13700137000")
        click(activity, R.id.btnSendCode)
        AppHost.waitUntil { ShadowToast.getTextOfLatestToast() == "验证码已发送，请注意查收" }
        assertEquals(6, BackendStandIn.lastCode("13700137000")!!.length)
        assertFalse(activity.btnSendCode.isEnabled)
        // After 60 seconds of advanced time the button is enabled again.
        TestApp.advance(60_000)
        assertTrue(activity.btnSendCode.isEnabled)
    }

    @Test
    fun phoneLoginShowsTheMaskedUserAndStartsAndBindsTheService() {
        val activity = AppHost.launch().get()
        TestApp.loginByPhone(activity, "13600136000")
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast())
        assertEquals("用户6000（手机号登录）", text(activity, R.id.tvUserName))
        val userId = activity.loginManager.getUserId()!!
        // The id shown is masked as its first four characters, four asterisks and its last four.
        assertEquals("user_id: ${userId.take(4)}****${userId.takeLast(4)}  · 调度智能体靠这个ID识别你", text(activity, R.id.tvUserId))
        // nextStartedService removes the entry it returns, so this checks the service start caused
        // by the login.
        assertEquals(VoiceService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // Reached through the bound service, and expected to be idle right after login.
        assertEquals(AssistantState.IDLE, TestApp.service(activity).getAssistantManager().state)
    }

    @Test
    fun weChatBindCodeNeedsSixCharactersThenLogsIn() {
        val activity = AppHost.launch().get()
        click(activity, R.id.btnTabWeChat)
        // Though AB-123 is six characters long with its hyphen, it is expected to be refused,
        // while ABC-123 passes below.
        type(activity, R.id.etBindCode, "AB-123")
        click(activity, R.id.btnLogin)
        assertEquals("请输入6-8位绑定码", ShadowToast.getTextOfLatestToast())

        type(activity, R.id.etBindCode, "ABC-123")
        click(activity, R.id.btnLogin)
        AppHost.waitUntil { shown(activity, R.id.layoutMain) }
        assertEquals("微信用户（微信登录）", text(activity, R.id.tvUserName))
        assertEquals("wechat", activity.loginManager.currentUser!!.platform)
    }

    @Test
    fun aWrongCodeShowsTheFailureDialogWhoseDemoButtonEntersAsTheDemoUser() {
        val activity = AppHost.launch().get()
        type(activity, R.id.etPhone, "13900139000")
        // This code is expected to be rejected, which opens the failure dialog.
        type(activity, R.id.etCode, "000000")
        click(activity, R.id.btnLogin)
        AppHost.waitUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        // The negative button of the failure dialog is the demo entry.
        val demo = latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("跳过登录演示", demo.text)
        // While the dialog is up, the login pane stays visible.
        assertTrue(shown(activity, R.id.layoutLogin))

        demo.performClick()
        AppHost.waitUntil { shown(activity, R.id.layoutMain) }
        assertEquals("演示用户（手机号登录）", text(activity, R.id.tvUserName))
        assertTrue(activity.loginManager.getUserId()!!.startsWith("demo_local_"))
    }

    @Test
    fun aNewActivityRestoresTheSavedLogin() {
        val first = AppHost.launch().get()
        TestApp.loginByPhone(first, "13500135000")
        // A second activity in the same application reads the same stored login.
        val second = AppHost.launch().get()
        assertTrue(shown(second, R.id.layoutMain))
        assertEquals(first.loginManager.currentUser, second.loginManager.currentUser)
        assertEquals(text(first, R.id.tvUserId), text(second, R.id.tvUserId))
        // The saved string must not contain the user id in plain text.
        assertFalse(prefs().getString("encrypted_user_info", "")!!.contains(first.loginManager.getUserId()!!))
    }

    @Test
    fun unreadableSavedDataIsDroppedAndLeavesTheUserLoggedOut() {
        // commit writes at once, so the init below sees the value.
        prefs().edit().putString("encrypted_user_info", "not-encrypted").commit()
        // A fresh LoginManager finds no user and also removes the unreadable entry.
        assertFalse(LoginManager(app).init())
        assertFalse(prefs().contains("encrypted_user_info"))
    }

    @Test
    fun logoutConfirmsThenForgetsTheUserAndStopsTheService() {
        val activity = AppHost.launch().get()
        TestApp.loginByPhone(activity)
        val manager = TestApp.service(activity).getAssistantManager()
        click(activity, R.id.btnLogout)
        // The positive button confirms the logout.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHost.waitUntil { shown(activity, R.id.layoutLogin) }

        // A new manager afterwards finds no saved login.
        assertFalse(LoginManager(app).init())
        // Exactly one service connection is unbound.
        assertEquals(1, shadowOf(app).unboundServiceConnections.size)
        assertEquals(VoiceService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals(AssistantState.STOPPED, manager.state)
    }
}
