/*
 * Holds the action strings used to request device operations: taking a picture, video recording
 * and recorder state control, alarm snapshots, SD card formatting, factory reset, normal and
 * immediate reboot, APN data pass-through, data roaming, logger commands and text-to-speech. Each
 * value is used verbatim, so the sending and receiving sides must agree on the exact text. The
 * alarm action has no namespace prefix, and the logger and immediate-reboot actions use prefixes
 * that differ from the rest.
 */
package ime.extsdk.constants;

/**
 * Only static final String fields; nothing here is instantiated or computed.
 */
public class ImeConstants {

    /**
     * 拍照Action
     */
    public static final String ACTION_TAKE_PICTURE = "ime.service.intent.action.ACTION_TAKE_PICTURE";

    /**
     * 行车记录仪状态更新 Action
     */
    public static final String ACTION_DRIVING_REDORD_CHANGE = "ime.intent.action.ACTION_DRIVING_REDORD_CHANGE";

    /**
     * 录像状态控制 Action
     */
    public static final String ACTION_RECORDER_STATE_CTRL = "ime.service.intent.action.ACTION_RECORDER_STATE_CTRL";

    /**
     * 录像Action
     */
    public static final String ACTION_RECORD_VIDEO = "ime.service.intent.action.ACTION_RECORD_VIDEO";

    /**
     * 告警拍照Action
     */
    public static final String ACTION_TAKE_ALARM = "takealarmpic";

    /**
     * 格式化SD卡Action
     */
    public static final String ACTION_FORMAT_SDCARD = "ime.service.intent.action.ACTION_FORMAT_SDCARD_EX";


    /**
     * 恢复出厂设置Action
     */
    public static final String ACTION_FORCE_RESTORE_FACTORY = "ime.service.intent.action.ACTION_FORCE_RESTORE_FACTORY";

    /**
     * 重启系统Action
     */
    public static final String ACTION_REBOOT_SYSTEM = "ime.service.intent.action.ACTION_REBOOT_SYSTEM";

    /**
     * 立即重启系统Action
     */
    public static final String ACTION_REBOOT_IMMEDIATELY = "com.ime.service.intent.ACTION_REBOOT_IMMEDIATELY";


    /**
     * 设置APN数据透传Action
     */
    public static final String ACTION_IME_SET_APN = "ime.intent.action.ACTION_IME_SET_APN";

    /**
     * 打开关闭数据漫游 action
     */
    public static final String ACTION_SET_DATA_ROAMING = "ime.service.intent.action.ACTION_SET_DATA_ROAMING";

    /**
     * MTK Logger ADB 命令 action
     */
    public static final String ADB_CMD = "com.mediatek.mtklogger.ADB_CMD";

    /**
     * TTS Speack Action
     */
    public static final String ACTION_TTS_SPEACK = "ime.service.intent.action.TTS_SPEACK";
}
