package com.pelrebex.voiceassistant.model

import com.google.gson.annotations.SerializedName

/**
 * 对话响应数据类
 */
data class ChatResponse(
    @SerializedName("code")
    val code: Int,
    
    @SerializedName("msg")
    val msg: String? = null,
    
    @SerializedName("data")
    val data: DispatchData? = null
)
