/*
 * Collects shared string and int constants: write result texts, read and read-write access
 * markers, data type codes, byte widths, display codes, device kind numbers, cache keys and task
 * type codes. Because this is an interface, every field is implicitly public static final, and a
 * class that implements it can use the names unqualified. The string and date type codes are
 * lowercase words while the numeric type codes are uppercase, so a lookup must use the exact case
 * held here.
 */
package cn.com.teltavio.core.common;

public interface Const {

    public static final String WRITE_RESULT_OK = "OK";

    public static final String WRITE_RESULT_ERROR = "ERROR";

    public static final String MD5 = "MD5";

    public static final String READ_TYPE = "RO";

    public static final String WRITE_TYPE = "RW";

    public static final String TYPE_S32 = "S32";

    public static final String TYPE_S32R = "S32R";

    public static final String TYPE_U32 = "U32";

    public static final String TYPE_U32R = "U32R";

    public static final String TYPE_S16 = "S16";

    public static final String TYPE_U16 = "U16";

    public static final String TYPE_U24 = "U24";

    public static final String TYPE_U16R = "U16R";

    public static final String TYPE_S16R = "S16R";

    public static final String TYPE_U8 = "U8";

    public static final String TYPE_HEX = "HEX";

    public static final String TYPE_S8 = "S8";

    public static final String TYPE_STRING = "char";

    public static final String TYPE_STRING2 = "char2";

    public static final String TYPE_DATE = "date";

    public static final String TYPE_DATE2 = "date2";

    public static final String TYPE_DATETIME = "datetime";

    public static final String TYPE_DATETIME2 = "datetime2";

    public static final String TYPE_DATETIME3 = "datetime3";

    public static final String TYPE_VERSION = "version";

    /**
     * Byte widths: 2 for a 16-bit value and 1 for an 8-bit one.
     */
    public static final int TYPE_BYTE_U16 = 2;

    public static final int TYPE_BYTE_U8 = 1;

    /**
     * The hex, decimal and binary display codes are the radix written as text, so they are
     * compared as strings.
     */
    public static final String DISPLAY_16 = "16";

    public static final String DISPLAY_10 = "10";

    public static final String DISPLAY_2 = "2";

    public static final String DISPLAY_STRING = "12";

    public static final String DISPLAY_DATE = "date";

    public static final String DISPLAY_DATE2 = "date2";

    public static final String EXPROT_TIME = "Time";

    // 1 bmu 测厂项
    public static final int BMU = 1;

    // 2 bcmu 测厂项
    public static final int BCMU = 2;

    // 3 bsmu 测厂项
    public static final int BSMU = 3;

    /**
     * UCC continues the device kind numbering after BSMU at 4, and 0 is kept for plain data node
     * entries.
     */
    public static final int UCC = 4;

    // 0 数据节点项
    public static final int OTHER = 0;

    //1 单体电压缓存项
    public static final String CELL_INFO_VOLTAGE = "cellInfoVoltage";

    //2 单体温度缓存项
    public static final String CELL_INFO_TEMPERATURE = "cellInfoTemperature";

    //3 均衡结果缓存项
    public static final String CELL_INFO_BALANCE = "cellInfoBalance";

    //4 均衡信息缓存项
    public static final String CELL_INFO_CHANNEL = "cellInfoChannel";

    // bmu的数据缓存
    public static final String BMU_INFO_VOLTAGE = "bmuInfoVoltage";

    // bmu的数据缓存
    public static final String BMU_INFO_TEMPERATURE = "bmuInfoTemperature";

    // bmu的数据缓存
    public static final String BMU_INFO_BALANCE = "bmuInfoBalance";

    // bmu的下线信息的数据缓存
    public static final String BMU_INFO_CHANNEL = "bmuInfoChannel";

    //1 命令型定时任务
    public static final int TYPE_CMD_TASK = 1;

    //2 查询型定时任务
    public static final int TYPE_TIME_TASK = 2;

    //3 循环型报文
    public static final int TYPE_CYCLE_TASK = 3;

    //4 接收型任务
    public static final int TYPE_REVEIVE_TASK = 4;

}
