/*
 * Holds the app's shared settings in one singleton: backend endpoints and the auth header, the
 * wake word and end commands with their near-sound variants, recording and network timeouts, local
 * ASR match thresholds, accent and dialect choices, a table that maps business hotwords to their
 * common misrecognitions, and word lists and a regex for compressing long text. API_BASE_URL and
 * ASR_LLM_CORRECTION_ENDPOINT are custom getters that read a JVM system property on every access
 * and fall back to a fixed default only when the property is unset. Every other value is fixed
 * when the object initializes, and the lists, sets and map are exposed through read-only types.
 */
package com.pelrebex.voiceassistant.config

/**
 * 全局配置（单例）
 * 常量与词表集中在此处
 */
object AppConfig {

    // ===================== 后端API配置 =====================
    // API地址（JVM 系统属性 voiceassistant.apiBaseUrl 优先）
    val API_BASE_URL: String
        get() = System.getProperty("voiceassistant.apiBaseUrl") ?: "https://api.voice-dispatch.example"
    // 鉴权API Key
    const val API_KEY = "YOUR_API_KEY"
    // 鉴权Header名称
    const val AUTH_HEADER = "X-API-Key"

    // 同步接口（非流式）
    const val DISPATCH_SYNC_ENDPOINT_FULL = ""
    /**
     * The endpoint paths carry no host and start with a slash, while the default API_BASE_URL has
     * no trailing slash, so joining the two strings directly gives exactly one slash between host
     * and path.
     */
    const val DISPATCH_SYNC_ENDPOINT = "/api/dispatch/send"
    // 流式接口
    const val DISPATCH_STREAM_ENDPOINT_FULL = ""
    const val DISPATCH_STREAM_ENDPOINT = "/api/dispatch/stream-send"

    // 验证码接口
    const val SEND_CODE_ENDPOINT_FULL = ""
    /**
     * Both user endpoints share the /api/user prefix, and the dispatch endpoints share
     * /api/dispatch, so a backend that moves one of those prefixes means editing every path under
     * it.
     */
    const val SEND_CODE_ENDPOINT = "/api/user/send-code"
    // 用户绑定接口
    const val USER_BIND_ENDPOINT_FULL = ""
    const val USER_BIND_ENDPOINT = "/api/user/bind"
    // 微信开放平台AppID / AppSecret
    const val WX_OPEN_APP_ID = ""
    const val WX_OPEN_APP_SECRET = ""

    // ===================== 唤醒词配置 =====================
    // 标准唤醒词
    const val WAKE_WORD = "小智"
    // 近音词池（兼容ASR识别偏差）
    val WAKE_WORD_FUZZY = listOf(
        "小智", "小志", "小治", "小至", "小致",
        "小质", "小植", "小枝", "小知", "小之",
        "小芝", "小直"
    )

    // ===================== 交互指令 =====================
    // 结束指令
    const val END_COMMAND = "完毕"
    // 会议结束指令（会议模式）
    const val CONFERENCE_END_COMMAND = "会议完毕"

    // ===================== 唤醒确认话术 =====================
    val WAKE_CONFIRM_TEXTS = listOf(
        "小智在呢，请说",
        "收到",
        "在的",
        "好的，我帮你"
    )
    // 唤醒确认按钮文案
    const val WAKE_CONFIRM_BUTTON = "小智在呢，请说"

    // ===================== 结束确认话术 =====================
    val END_CONFIRM_TEXTS = listOf(
        "收到，正在处理。",
        "收到，正在处理",
        "知道啦，马上处理",
        "明白，这就办"
    )
    // 固定的结束确认话术
    const val END_CONFIRM_FIXED = "收到，正在处理。"

    // ===================== 录音与识别配置 =====================
    // 静音超时时长（5秒）
    const val SILENCE_TIMEOUT_MS = 5000L
    // VAD（语音活动检测）能量阈值
    const val VAD_SILENCE_THRESHOLD = 1500.0
    // VAD静音时长阈值
    const val VAD_SILENCE_DURATION_MS = 1500L
    // 单次录音最大时长
    const val MAX_RECORDING_DURATION_MS = 60000L
    // 会议模式最大时长（3小时）
    const val CONFERENCE_MAX_DURATION_MS = 10800000L

    // ===================== 网络请求配置 =====================
    const val CONNECT_TIMEOUT_MS = 10000L  // 连接超时
    /**
     * Values here are in milliseconds: 300000 / 1000 / 60 is 5 minutes, 30 times the 10000 ms
     * connect timeout.
     */
    const val READ_TIMEOUT_MS = 300000L    // 读取超时（5分钟）
    /**
     * 10000 ms is 10 seconds, the same as the connect timeout.
     */
    const val WRITE_TIMEOUT_MS = 10000L    // 写入超时

    // ===================== 加密存储配置 =====================
    const val PREFS_NAME = "voice_assistant_secure"
    /**
     * Changing PREFS_NAME or this alias makes lookups use a different store or key entry, so
     * anything saved under the old names would not be found under the new ones.
     */
    const val KEYSTORE_ALIAS = "pelrebex_voice_key"

    // ===================== 通知配置 =====================
    const val NOTIFICATION_CHANNEL_ID = "voice_assistant_channel"
    /**
     * An Int, unlike the string channel ID above it, and kept as a fixed value so the same ID is
     * used every time it is read.
     */
    const val NOTIFICATION_ID = 1001

    // ===================== 本地ASR配置 =====================
    // 热词替换匹配阈值（0-1，值越高匹配越严格）
    const val ASR_HOTWORD_REPLACE_THRESHOLD = 0.80
    // 唤醒词近音匹配阈值
    const val ASR_FUZZY_WAKE_WORD_THRESHOLD = 0.72
    // 结束指令模糊匹配阈值
    const val ASR_FUZZY_END_COMMAND_THRESHOLD = 0.68
    // 会议结束指令模糊匹配阈值
    const val ASR_FUZZY_CONF_END_THRESHOLD = 0.65
    // 最大候选数
    const val ASR_MAX_CANDIDATES = 10
    // 是否启用大模型文本纠错
    const val ASR_ENABLE_LLM_CORRECTION = true
    // 大模型纠错接口地址（JVM 系统属性 voiceassistant.asrLlmEndpoint 优先）
    val ASR_LLM_CORRECTION_ENDPOINT: String
        get() = System.getProperty("voiceassistant.asrLlmEndpoint") ?: "http://127.0.0.1:9800/api/asr/correct"
    // 大模型纠错超时时间（毫秒）
    const val ASR_LLM_CORRECTION_TIMEOUT_MS = 3000L

    // ===================== 中文方言/口音识别配置 =====================

    enum class AccentLevel(
        val label: String,
        val mergeZCS: Boolean,      // 是否合并 平舌(z/c/s) 与 卷舌(zh/ch/sh)
        val mergeNG: Boolean,       // 是否合并 前鼻韵 与 后鼻韵
        val mergeNL: Boolean,       // 是否合并 n声母 与 l声母
        val mergeHF: Boolean,       // 是否合并 h声母 与 f声母
        val thresholdOffset: Double // 匹配阈值偏移
    ) {
        /**
         * No sound pairs are merged and the offset is 0.00, so the matching thresholds stay as
         * configured.
         */
        STANDARD("标准普通话", false, false, false, false, 0.00),
        /**
         * Merges flat and retroflex initials (z/c/s with zh/ch/sh) and front with back nasal
         * finals, but keeps n/l and h/f apart and leaves thresholds unchanged; ASR_DEFAULT_ACCENT
         * selects this level.
         */
        LIGHT("轻微口音（推荐）", true, true, false, false, 0.00),
        /**
         * Adds the n/l merge on top of LIGHT and lowers thresholds by 0.03; if the offset is added
         * to a threshold, the 0.72 wake-word threshold becomes 0.69.
         */
        MODERATE("中等口音", true, true, true, false, -0.03),
        /**
         * Turns on all four merges and has the largest offset; added to the 0.72 wake-word
         * threshold it would give 0.64, and to the 0.65 conference-end threshold 0.57.
         */
        HEAVY("重口音 / 广普 / 川普", true, true, true, true, -0.08)
    }

    /**
     * A plain val, so the default accent is fixed when the object initializes rather than read
     * again from a property the way API_BASE_URL is.
     */
    val ASR_DEFAULT_ACCENT: AccentLevel = AccentLevel.LIGHT

    /**
     * DialectMode is declared further down inside this object, and Kotlin allows referring to a
     * nested type before its declaration.
     */
    val ASR_DEFAULT_DIALECT: DialectMode = DialectMode.AUTO

    // 业务热词及其常见误识别词
    val ASR_BUSINESS_HOTWORDS: List<Pair<String, List<String>>> = listOf(
        "星辰" to listOf("新晨", "星尘", "新辰", "心辰", "行程", "星晨", "新城"),
        "星辰开发" to listOf("新晨开发", "星尘开发", "行程开发"),
        "董事会" to listOf("懂得会", "动的会", "董诗会", "东市会"),
        "监事会" to listOf("监视会", "建事会", "间事会", "件事会"),
        "股东大会" to listOf("股东搭会", "股东大灰", "古董大会"),
        "子公司" to listOf("紫公司", "自公司", "字公司"),
        "母公司" to listOf("牡公司", "姆公司"),
        "财务部" to listOf("财务不", "采务部", "财户部"),
        "销售部" to listOf("消受部", "销售不", "小兽部"),
        "人力资源部" to listOf("人力自愿部", "人力资源不", "人力资"),
        "研发部" to listOf("眼发部", "严发部", "盐发部"),
        "市场运营部" to listOf("市场运营不", "市场原因部"),
        "OKR" to listOf("欧克", "O克", "澳克", "偶看", "Okr", "okr", "0KR"),
        "CEO" to listOf("首席执行官", " ceo", "西伊欧"),
        "总经理" to listOf("总经", "总尽力", "总劲力"),
        "经理" to listOf("精力", "尽力", "经历"),
        "主管" to listOf("主馆", "主管"),
        "目标" to listOf("目瓢", "目镖", "木标"),
        "关键结果" to listOf("关键节果", "关键接", "关键解开"),
        "完成率" to listOf("完成绿", "完成律"),
        "预算" to listOf("预酸", "预蒜", "预散"),
        "Q1" to listOf("q1", "Q一", "六一", "七一"),
        "Q2" to listOf("q2", "Q二", "六二", "七二"),
        "Q3" to listOf("q3", "Q三", "六三", "七三"),
        "Q4" to listOf("q4", "Q四", "六四", "七四"),
        "决策" to listOf("绝色", "绝策", "决厕"),
        "通过" to listOf("听过", "痛过", "同过"),
        "讨论" to listOf("讨乱", "套论", "逃论"),
        "反馈" to listOf("反愧", "饭盔", "返回"),
        "执行" to listOf("直行", "字形", "知行"),
        "落实" to listOf("洛十", "落时", "落石"),
        "数字人" to listOf("树字人", "数字任", "数字仁"),
        "智能体" to listOf("只能提", "智能题", "智能提"),
        "调度" to listOf("吊度", "掉度", "条度"),
        "播报" to listOf("播包", "波霸", "剥包")
    )

    // ===================== 长文本压缩与关键词过滤配置 =====================

    // 停用词表
    val STOP_WORDS = setOf(
        "嗯", "啊", "那个", "就是说", "你好", "大家好", "谢谢", "麻烦您了",
        "然后", "对", "是的", "哦", "唉", "呃", "这个", "那个", "怎么说呢",
        "对吧", "是不是", "对不对", "那么", "就是", "所以说", "总的来说",
        "反正", "基本上", "可以说是", "怎么说呢", "你明白吗", "懂了吗",
        "知道吧"
    )

    // 决策关键词
    val DECISION_KEYWORDS = setOf(
        "决定", "通过", "同意", "安排", "要求", "必须",
        "立即", "马上", "截止", "目标", "完成", "计划",
        "预算", "审批", "执行", "落实", "推进", "启动",
        "停止", "终止", "调整", "优化", "增加", "减少"
    )

    // 数据关键词（金额/百分比/数量等）
    val DATA_REGEX = """.*[0-9]+.*(%|万|亿|元|吨|件|人|天|月|季度|年).*""".toRegex()

    // 压缩率配置：阈值 -> 压缩率(0-1)
    val COMPRESSION_RATES = mapOf(
        10 to 0.8,
        30 to 0.5,
        60 to 0.3,
        Int.MAX_VALUE to 0.2
    )

    /**
     * label is the display text and localeTag a language tag; AUTO, SICHUAN, NORTHEAST and
     * SHANGHAI all share zh-CN, so code that must tell those modes apart has to compare the enum
     * value, not localeTag.
     */
    enum class DialectMode(val label: String, val localeTag: String) {
        // The default mode from ASR_DEFAULT_DIALECT, mapping to standard Mandarin under zh-CN.
        AUTO("自动（标准普通话）", "zh-CN"),
        CANTONESE("粤语 / 广东话 / 广府话", "zh-HK"),
        SICHUAN("西南官话 / 四川话 / 重庆话", "zh-CN"),
        TAIWAN("台湾国语 / 闽南语口音", "zh-TW"),
        NORTHEAST("东北官话（大碴子味）", "zh-CN"),
        SHANGHAI("吴语 / 上海话（系统支持少）", "zh-CN"),
    }
}
