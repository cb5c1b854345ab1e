/*
 * Keeps the signed-in user in memory and copies it to SharedPreferences as AES-encrypted,
 * Base64-encoded Gson JSON under a single key. At startup, init reads that entry back. login gives
 * a LoginStrategy a wrapping callback that records and stores the user before it forwards success;
 * failures pass straight through. logout and saveLocalUserForDemo change the in-memory user and
 * the stored entry together.
 */
package com.pelrebex.voiceassistant.login

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import android.util.Log
import com.google.gson.Gson
import com.pelrebex.voiceassistant.config.AppConfig
import com.pelrebex.voiceassistant.model.UserInfo
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * 登录管理器（上下文）：管理登录状态和用户信息。
 *
 * 这是策略模式的"上下文"角色，通过LoginStrategy获取身份。
 * 使用SharedPreferences + AES加密存储用户信息，
 * 启动时自动恢复登录状态。
 */
class LoginManager(private val context: Context) {

    private val tag = "LoginManager"
    private val gson = Gson()

    // 当前登录用户（null表示未登录）
    var currentUser: UserInfo? = null
        /**
         * Only init, the success branch of login's wrapper, logout and saveLocalUserForDemo assign
         * this.
         */
        private set

    // 加密存储（SharedPreferences + AES加密）
    private val prefs: SharedPreferences =
        context.getSharedPreferences(AppConfig.PREFS_NAME, Context.MODE_PRIVATE)

    companion object {
        // 存储键名
        private const val KEY_USER_INFO = "encrypted_user_info"
    }

    /**
     * 初始化：尝试自动恢复登录状态。
     * 从加密存储中读取用户信息，解密后恢复到内存。
     *
     * @return true表示已登录（恢复成功），false表示未登录
     */
    fun init(): Boolean {
        // A missing entry means no saved session, so the method returns false and leaves
        // currentUser as it was.
        val encryptedUser = prefs.getString(KEY_USER_INFO, null)
        if (encryptedUser != null) {
            return try {
                // 解密并恢复用户信息
                val json = decrypt(encryptedUser)
                currentUser = gson.fromJson(json, UserInfo::class.java)
                Log.d(tag, "已登录: userId=${currentUser?.userId}, platform=${currentUser?.platform}")
                true
            } catch (e: Exception) {
                // Bad Base64, a key that no longer matches (it is derived from the package name),
                // bad padding or malformed JSON all land here.
                Log.e(tag, "解密用户信息失败: ${e.message}")
                // 解密失败，清除无法读取的数据
                prefs.edit().remove(KEY_USER_INFO).apply()
                false
            }
        }

        return false
    }

    /**
     * 执行登录（使用指定策略）。
     * 登录成功后自动保存用户信息到加密存储。
     *
     * 策略模式在这里的作用：
     * LoginManager不关心使用哪种登录方式，
     * 只需要传入任何实现了LoginStrategy的对象即可。
     *
     * @param strategy 登录策略（电话/微信）
     * @param callback 登录结果回调
     */
    fun login(strategy: LoginStrategy, callback: LoginCallback) {
        // The strategy gets this wrapper instead of the caller's callback, so the user is already
        // in memory and queued for storage when the caller hears of success.
        strategy.login(object : LoginCallback {
            override fun onSuccess(userInfo: UserInfo) {
                // 登录成功：保存用户信息（加密存储）
                currentUser = userInfo
                saveUserInfo(userInfo)
                callback.onSuccess(userInfo)
            }

            override fun onFailure(error: String) {
                // 登录失败：直接回调错误信息
                callback.onFailure(error)
            }
        })
    }

    /**
     * 获取当前用户ID
     */
    fun getUserId(): String? = currentUser?.userId

    /**
     * 是否已登录
     */
    fun isLoggedIn(): Boolean = currentUser != null

    /**
     * 登出：清除所有用户信息。
     */
    fun logout() {
        currentUser = null
        // apply() writes in the background, but currentUser is already null, so isLoggedIn()
        // returns false at once.
        prefs.edit().remove(KEY_USER_INFO).apply()
        Log.d(tag, "已登出")
    }

    /**
     * 保存用户信息到加密存储
     */
    private fun saveUserInfo(userInfo: UserInfo) {
        // Stored form: UserInfo is turned into JSON, the JSON is encrypted, and the result is
        // Base64-encoded; decrypt reverses these steps in the opposite order.
        val json = gson.toJson(userInfo)
        val encrypted = encrypt(json)
        prefs.edit().putString(KEY_USER_INFO, encrypted).apply()
    }

    /**
     * 保存本地用户到内存和存储（演示模式）。
     */
    fun saveLocalUserForDemo(userInfo: UserInfo) {
        currentUser = userInfo
        saveUserInfo(userInfo)
        Log.d(tag, "演示模式：本地保存user_id=${userInfo.userId}")
    }

    /**
     * AES加密（ECB模式）。
     * 密钥从包名+固定字符串推导。
     */
    private fun encrypt(text: String): String {
        // The key is rebuilt on each call, so encrypt and decrypt agree only while the package
        // name stays the same.
        val keySpec = SecretKeySpec(getEncryptKey(), "AES")
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, keySpec)
        // Base64.DEFAULT can insert line breaks; decrypt decodes with the same flag, so the two
        // round-trip.
        return Base64.encodeToString(cipher.doFinal(text.toByteArray(Charsets.UTF_8)), Base64.DEFAULT)
    }

    /**
     * AES解密
     */
    private fun decrypt(encrypted: String): String {
        val keySpec = SecretKeySpec(getEncryptKey(), "AES")
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, keySpec)
        val decoded = Base64.decode(encrypted, Base64.DEFAULT)
        return String(cipher.doFinal(decoded), Charsets.UTF_8)
    }

    /**
     * 获取16字节加密密钥（用包名+固定字符串）。
     */
    private fun getEncryptKey(): ByteArray {
        // The prefix is 14 characters, so take(16) keeps only the first two characters of the
        // package name. padEnd fills with '0' when the string is shorter than 16, which keeps the
        // key exactly 16 bytes (AES-128) for ASCII names.
        val key = "example_voice_${context.packageName}".take(16).padEnd(16, '0')
        return key.toByteArray(Charsets.UTF_8)
    }
}
