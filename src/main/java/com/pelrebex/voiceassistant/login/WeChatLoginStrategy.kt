/*
 * Logs in through WeChat in one of two ways: a bind code, or a WeChat ID. The mode chooses which
 * request key carries the credential, and the request is posted with platform "wechat" to the same
 * user-bind endpoint that the phone strategy uses. The Gson-parsed reply is judged by the same
 * rule: code 0 with data yields a UserInfo for onSuccess, and anything else goes to onFailure.
 * Building the request body sits inside the try block too, so every error in the flow becomes a
 * failure callback.
 */
package com.pelrebex.voiceassistant.login

import android.util.Log
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.pelrebex.voiceassistant.config.AppConfig
import com.pelrebex.voiceassistant.model.UserInfo
import com.pelrebex.voiceassistant.network.ApiClient

/**
 * 微信登录策略。
 *
 * 流程：
 * 1. 绑定码模式：将绑定码发给服务器绑定用户
 * 2. 或直接输入微信号 → 调用服务器绑定用户
 */
class WeChatLoginStrategy(
    private val mode: String,     // "code" 绑定码模式 / 其他值 微信号模式
    private val credential: String // 绑定码 或 微信号
) : LoginStrategy {

    override val platform: String = "wechat"
    private val tag = "WeChatLogin"
    private val gson = Gson()

    override fun login(callback: LoginCallback) {
        // Only a mode exactly equal to "code" sends bind_code. Any other value, including an empty
        // string or "CODE", sends the credential as wx_code.
        try {
            // 根据模式构造请求体
            val bindRequest: Map<String, String> = if (mode == "code") {
                // 绑定码模式：credential是绑定码
                mapOf(
                    "platform" to platform,
                    "bind_code" to credential
                )
            } else {
                // 微信号模式：credential是微信号
                mapOf(
                    "platform" to platform,
                    "wx_code" to credential
                )
            }

            // The empty userId and the full-endpoint override match the phone strategy's bind
            // call.
            val responseJson = ApiClient.post(AppConfig.USER_BIND_ENDPOINT, bindRequest, platform = platform, userId = "", overrideFull = AppConfig.USER_BIND_ENDPOINT_FULL)
            val response = gson.fromJson(responseJson, BindResponse::class.java)

            // For example, a reply of {"code":0,"data":null} goes to the else branch even though
            // the code is 0.
            if (response.code == 0 && response.data != null) {
                val userInfo = UserInfo(
                    userId = response.data.userId,
                    botId = response.data.botId,
                    platform = platform,
                    nickname = response.data.nickname,
                    token = response.data.token
                )
                Log.d(tag, "微信登录成功: userId=${userInfo.userId}")
                callback.onSuccess(userInfo)
            } else {
                // If the server gives no msg, the caller still receives a non-empty error string.
                val error = response.msg ?: "登录失败"
                Log.e(tag, "登录失败: $error")
                callback.onFailure(error)
            }
        } catch (e: Exception) {
            // An exception thrown from callback.onSuccess is caught here too, so the caller may
            // also receive onFailure after success has begun.
            Log.e(tag, "登录异常: ${e.message}", e)
            callback.onFailure("网络异常: ${e.message}")
        }
    }

    /**
     * Gson fills these properties by reflection, so the field names must match the server's
     * top-level JSON keys code, msg and data.
     */
    private data class BindResponse(
        val code: Int,
        val msg: String? = null,
        val data: BindData? = null
    )

    /**
     * Same shape as the phone strategy's BindData; SerializedName maps the snake_case user_id and
     * bot_id keys.
     */
    private data class BindData(
        @SerializedName("user_id") val userId: String,
        @SerializedName("bot_id") val botId: String,
        val nickname: String? = null,
        val token: String? = null
    )
}
