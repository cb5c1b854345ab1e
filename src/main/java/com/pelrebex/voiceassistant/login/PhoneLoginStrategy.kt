/*
 * Logs in with a phone number and a verification code. It posts them, tagged with platform
 * "phone", to the user-bind endpoint through ApiClient and parses the JSON reply with Gson into
 * private response classes. The request runs inside login itself. Only a reply with code 0 and a
 * data object becomes a UserInfo passed to onSuccess; any other reply or thrown exception is
 * reported through onFailure.
 */
package com.pelrebex.voiceassistant.login

import android.util.Log
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.pelrebex.voiceassistant.config.AppConfig
import com.pelrebex.voiceassistant.model.UserInfo
import com.pelrebex.voiceassistant.network.ApiClient

/**
 * 电话号码登录策略。
 *
 * 流程：输入手机号 → 输入验证码 → 调用API绑定用户 → 返回用户ID
 */
class PhoneLoginStrategy(
    private val phoneNumber: String,
    private val verifyCode: String
) : LoginStrategy {

    override val platform: String = "phone"
    private val tag = "PhoneLogin"
    private val gson = Gson()

    override fun login(callback: LoginCallback) {
        // 调用服务器绑定用户
        val bindRequest = mapOf(
            "platform" to platform,
            "phone" to phoneNumber,
            "code" to verifyCode
        )

        try {
            // userId is sent empty because no user exists before binding; the full endpoint
            // address is passed as an override next to the relative one.
            val responseJson = ApiClient.post(AppConfig.USER_BIND_ENDPOINT, bindRequest, platform = platform, userId = "", overrideFull = AppConfig.USER_BIND_ENDPOINT_FULL)
            val response = gson.fromJson(responseJson, BindResponse::class.java)

            // A code of 0 without data counts as failure; for example, {"code":0} reports msg or
            // the default message.
            if (response.code == 0 && response.data != null) {
                val userInfo = UserInfo(
                    userId = response.data.userId,
                    botId = response.data.botId,
                    platform = platform,
                    nickname = response.data.nickname,
                    token = response.data.token
                )
                Log.d(tag, "登录成功: userId=${userInfo.userId}")
                callback.onSuccess(userInfo)
            } else {
                val error = response.msg ?: "登录失败"
                Log.e(tag, "登录失败: $error")
                callback.onFailure(error)
            }
        } catch (e: Exception) {
            // Network and parse errors land here, and so does anything thrown from
            // callback.onSuccess, which is then reported through onFailure as well.
            Log.e(tag, "登录异常: ${e.message}", e)
            callback.onFailure("网络异常: ${e.message}")
        }
    }

    // 服务器响应数据类
    private data class BindResponse(
        val code: Int,
        val msg: String? = null,
        val data: BindData? = null
    )

    /**
     * SerializedName maps the server's user_id and bot_id onto these properties; nickname and
     * token may be absent.
     */
    private data class BindData(
        @SerializedName("user_id") val userId: String,
        @SerializedName("bot_id") val botId: String,
        val nickname: String? = null,
        val token: String? = null
    )
}
