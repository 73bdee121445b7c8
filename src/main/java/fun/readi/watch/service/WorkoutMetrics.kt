package `fun`.readi.watch.service

/**
 * 实时训练指标数据类。
 */
data class WorkoutMetrics(
    /** 训练已进行秒数. */
    val elapsedSeconds: Long = 0L,

    /** 累计距离 (米). */
    val distanceMeters: Double = 0.0,

    /** 当前配速 (秒/公里), 例如 360 表示 6'00"/km. */
    val currentPaceSecPerKm: Double? = null,

    /** 平均配速 (秒/km). */
    val avgPaceSecPerKm: Double? = null,

    /** 当前心率 (手表内建传感器) —— bpm. */
    val currentHeartRate: Int? = null,

    /** 平均心率 — bpm. */
    val avgHeartRate: Int? = null,

    /** 外接心率带当前心率 — bpm. */
    val currentExternalHeartRate: Int? = null,

    /** 外接心率带平均 — bpm. */
    val externalAvgHeartRate: Int? = null,

    /** 当前心率区间. */
    val currentHrZone: Int? = null,

    /** 是否暂停. */
    val isPaused: Boolean = false,

    /** 是否在跑. */
    val isRunning: Boolean = false,

    /** TTS 是否静音. */
    val isTtsMuted: Boolean = false,

    /** 当前进度段落索引. */
    val currentSegmentIndex: Int = 0,

    /** 当前段落名. */
    val currentSegmentLabel: String = "",

    /** 当前段落目标配速文案. */
    val currentSegmentTargetPace: String = "",

    /** 总段落数. */
    val totalSegments: Int = 0,

    /** 已发出 coach 消息计数. */
    val coachMessageCount: Int = 0,

    /** GPS 信号状态. */
    val gpsStatus: GpsStatus = GpsStatus.ACQUIRING,

    /** 是否使用步频推算作为备用. */
    val isUsingStepFallback: Boolean = false,

    /** 是否开启定位 —— 默认 true. */
    val gpsEnabled: Boolean = true,

    /** 是否正在手动请求 GPS 重新采样. */
    val gpsManualReconnectInProgress: Boolean = false,

    /** 手表电池百分比 */
    val batteryPercent: Int? = null,

    /** AI 教练是否可用. */
    val isAiInsightAvailable: Boolean = false,

    /** AI 请求是否进行中. */
    val isAiRequestInFlight: Boolean = false,

    /** 训练运动类型, 默认 "RUNNING". */
    val sportType: String = "RUNNING",

    /** 是否为 standalone 模式. */
    val isStandalone: Boolean = false,

    /** 当前进度段内已累计距离 (米). */
    val segmentElapsedDistanceMeters: Double = 0.0,

    /** 当前进度段内已累计时长 (秒). */
    val segmentElapsedDurationSeconds: Long = 0L,

    /** 训练课标题. */
    val sessionTitle: String = "",

    /** 心率传感器权限是否已授予. */
    val hrPermissionGranted: Boolean = false,
)
