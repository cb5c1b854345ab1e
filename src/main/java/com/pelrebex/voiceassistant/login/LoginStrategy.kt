package com.pelrebex.voiceassistant.login

/**
 * 登录策略接口：所有登录方式（电话/微信）的共同接口。
 *
 * 策略模式的核心：定义统一接口，不同实现用不同的登录方式。
 * 上下文（LoginManager）只依赖这个接口，不关心具体实现。
 */
interface LoginStrategy {
    /** 平台标识：phone/wechat */
    val platform: String

    /**
     * 执行登录流程。
     * 每个策略内部走完完整的登录流程（可能涉及网络请求）。
     * 登录成功后通过回调返回UserInfo。
     */
    fun login(callback: LoginCallback)
}
