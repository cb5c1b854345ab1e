package com.pelrebex.voiceassistant.model

import com.google.gson.annotations.SerializedName

/**
 * 用户身份信息
 */
data class UserInfo(
    @SerializedName("user_id")
    val userId: String,
    
    @SerializedName("bot_id")
    val botId: String,
    
    @SerializedName("platform")
    val platform: String,
    
    @SerializedName("nickname")
    val nickname: String? = null,
    
    @SerializedName("token")
    val token: String? = null
)
