package com.pelrebex.voiceassistant.service

/**
 * 语音助手状态（MainActivity.stateText 为每个状态给出提示文案）
 */
enum class AssistantState {
    IDLE,                 // 待命：唤醒词检测中
    WAKING,               // 播报唤醒确认
    LISTENING,            // 普通模式聆听
    CONFERENCE_LISTENING, // 会议录音
    EXTRACTING,           // 会议结束，本地提取关键内容
    END_CONFIRM,          // 播报结束确认
    DISPATCHING,          // 调度智能体
    SPEAKING,             // 播报智能体回复
    STOPPED               // 已停止
}
