/*
 * Asks the API to send a verification code to a phone number, with runCatching capturing any
 * thrown exception. It then reports the outcome on the main thread, and on success it disables the
 * send button for 60 seconds.
 */
package com.pelrebex.voiceassistant

import android.os.Handler
import android.widget.Toast
import com.pelrebex.voiceassistant.config.AppConfig
import com.pelrebex.voiceassistant.network.ApiClient

internal class SendCodeAction(private val activity: MainActivity, private val phone: String) {
    suspend fun send() {
        val result = runCatching {
            ApiClient.post(AppConfig.SEND_CODE_ENDPOINT, mapOf("phone" to phone), platform = "phone", overrideFull = AppConfig.SEND_CODE_ENDPOINT_FULL)
        }
        activity.runOnUiThread {
            if (result.isSuccess) {
                Toast.makeText(activity, "验证码已发送，请注意查收", Toast.LENGTH_SHORT).show()
                // 验证码按钮倒计时60秒（简单禁用60秒）
                activity.btnSendCode.isEnabled = false
                // Posting to the main looper keeps the re-enable on the UI thread, 60,000 ms after
                // the success toast.
                Handler(activity.mainLooper).postDelayed({
                    activity.btnSendCode.isEnabled = true
                }, 60_000)
            } else {
                val errorMsg = result.exceptionOrNull()?.message ?: "请检查配置"
                Toast.makeText(activity, "验证码发送失败（$errorMsg）\n目前演示版仍可继续登录流程测试", Toast.LENGTH_LONG).show()
            }
        }
    }
}
