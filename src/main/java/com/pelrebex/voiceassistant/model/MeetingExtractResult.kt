package com.pelrebex.voiceassistant.model

import com.google.gson.annotations.SerializedName

/**
 * 会议总结结果
 */
data class MeetingExtractResult(
    @SerializedName("meeting_title")
    val meetingTitle: String,
    
    @SerializedName("duration_minutes")
    val durationMinutes: Int,
    
    @SerializedName("speakers")
    val speakers: List<String>,
    
    @SerializedName("decisions")
    val decisions: List<String>,
    
    @SerializedName("key_data")
    val keyData: List<String>,
    
    @SerializedName("extracted_text")
    val extractedText: String,
    
    @SerializedName("original_length")
    val originalLength: Int,
    
    @SerializedName("extracted_length")
    val extractedLength: Int,
    
    @SerializedName("compression_ratio")
    val compressionRatio: Double
)
