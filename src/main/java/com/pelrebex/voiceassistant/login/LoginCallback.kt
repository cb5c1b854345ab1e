/*
 * Delivers the result of an asynchronous login: a UserInfo on success, or an error message on
 * failure.
 */
package com.pelrebex.voiceassistant.login

import com.pelrebex.voiceassistant.model.UserInfo

/**
 * 登录结果回调接口
 *
 * 登录是异步的（网络请求耗时），
 * Strategy通过接口回调通知LoginManager结果。
 */
interface LoginCallback {
    fun onSuccess(userInfo: UserInfo)
    fun onFailure(error: String)
}
