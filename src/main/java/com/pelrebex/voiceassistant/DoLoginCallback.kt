/*
 * Handles login results for MainActivity. On success, it switches to the main layout, refreshes
 * the user card, and starts and binds the voice service. On failure, it shows a dialog that can
 * save a local demo user and then run the same steps.
 */
package com.pelrebex.voiceassistant

import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.pelrebex.voiceassistant.login.LoginCallback
import com.pelrebex.voiceassistant.model.UserInfo

internal class DoLoginCallback(private val activity: MainActivity) : LoginCallback {
    override fun onSuccess(userInfo: UserInfo) {
        // runOnUiThread moves the Toast, layout and service calls onto the main thread.
        activity.runOnUiThread {
            Toast.makeText(activity, "登录成功", Toast.LENGTH_SHORT).show()
            activity.showMainLayout()
            activity.refreshUserCard()
            activity.startVoiceServiceIfNeeded()
            activity.bindVoiceService()
        }
    }

    override fun onFailure(error: String) {
        activity.runOnUiThread {
            val detailHint = "原因：$error\n\n可能是配置的API地址还没上线。\n当前演示阶段建议先点「我知道了」关闭，或点下方按钮跳过登录直接试玩。"
            AlertDialog.Builder(activity)
                .setTitle("登录失败")
                .setMessage(detailHint)
                .setPositiveButton("我知道了", null)
                .setNegativeButton("跳过登录演示") { _, _ ->
                    val now = System.currentTimeMillis().toString().takeLast(6)
                    val demoPhone = "demo_local_$now"
                    // Tab 0 selects the phone channel, and any other tab selects wechat.
                    val selectedChannel = if (activity.currentTab == 0) "phone" else "wechat"
                    val demoUserInfo = UserInfo(demoPhone, "default_bot", selectedChannel, "演示用户", null)
                    activity.loginManager.saveLocalUserForDemo(demoUserInfo)
                    activity.refreshUserCard()
                    activity.showMainLayout()
                    activity.startVoiceServiceIfNeeded()
                    activity.bindVoiceService()
                }
                .show()
        }
    }
}
