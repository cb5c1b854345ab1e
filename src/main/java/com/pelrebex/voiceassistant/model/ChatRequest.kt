package com.pelrebex.voiceassistant.model

import com.google.gson.annotations.SerializedName

/**
 * 对话请求数据类
 */
data class ChatRequest(
    @SerializedName("user_id")
    val userId: String,
    
    @SerializedName("message")
    val message: String,
    
    @SerializedName("mode")
    val mode: String = "normal",
    
    @SerializedName("meeting_data")
    val meetingData: MeetingExtractResult? = null,
    
    @SerializedName("context")
    val context: List<ChatMessage>? = null
)
