/*
 * Converts field values between text and fixed-width byte encodings, driven by a type name such as
 * "U16", "datetime" or "char*20". getDataType turns the name into a DataTypeModel that holds the
 * type code, the original name and a byte length. getTypeData uses that model to encode a string
 * into bytes, and getTypeDatas uses it to decode bytes back into a string. The encoder picks
 * numeric cases by type code but picks date, text, hex and version cases by the stored name, so
 * the model should come from getDataType, which sets both. The decoder reads only the code, and
 * the class keeps no state of its own.
 */
package cn.com.teltavio.core.util;

import cn.com.teltavio.core.model.DataTypeModel;

import java.util.Date;

/**
 * 数据类型工具类
 */
public class DataTypeUtils {

    /**
     * Names are matched case-insensitively, except the "char*" and "char2*" prefixes, which must
     * be lower case. "HEX*" is compared after upper-casing, so "hex*4" also matches. A null or
     * unmatched name never reaches setType, and its length stays 1.
     */
    public static DataTypeModel getDataType(String type) {
        DataTypeModel model = new DataTypeModel();
        // The byte length every later step relies on: getTypeData allocates exactly this many
        // bytes, and getTypeDatas expects at least this many.
        int len = 1;
        model.setTypeName(type);
        if ("U24".equalsIgnoreCase(type)) {
            len = 3;
            model.setType(DataTypeModel.TYPE_U24);
        } else if ("S16".equalsIgnoreCase(type)) {
            len = 2;
            model.setType(DataTypeModel.TYPE_S16);
        } else if ("U16".equalsIgnoreCase(type)) {
            len = 2;
            model.setType(DataTypeModel.TYPE_U16);
        } else if ("U16R".equalsIgnoreCase(type)) {
            len = 2;
            model.setType(DataTypeModel.TYPE_U16R);
        } else if ("S16R".equalsIgnoreCase(type)) {
            len = 2;
            model.setType(DataTypeModel.TYPE_S16R);
        } else if ("U32".equalsIgnoreCase(type)) {
            len = 4;
            model.setType(DataTypeModel.TYPE_U32);
        } else if ("U32R".equalsIgnoreCase(type)) {
            len = 4;
            model.setType(DataTypeModel.TYPE_U32R);
        } else if ("S32".equalsIgnoreCase(type)) {
            len = 4;
            model.setType(DataTypeModel.TYPE_S32);
        } else if ("S32R".equalsIgnoreCase(type)) {
            len = 4;
            model.setType(DataTypeModel.TYPE_S32R);
        } else if ("U8".equalsIgnoreCase(type)) {
            len = 1;
            model.setType(DataTypeModel.TYPE_U8);
        } else if ("S8".equalsIgnoreCase(type)) {
            len = 1;
            model.setType(DataTypeModel.TYPE_S8);
        } else if ("date".equalsIgnoreCase(type)) {
            len = 2;
            model.setType(DataTypeModel.TYPE_DATE);
        } else if ("date2".equalsIgnoreCase(type)) {
            len = 2;
            model.setType(DataTypeModel.TYPE_DATE2);
        } else if ("datetime".equalsIgnoreCase(type)) {
            len = 6;
            model.setType(DataTypeModel.TYPE_DATETIME);
        } else if ("datetime2".equalsIgnoreCase(type)) {
            len = 6;
            model.setType(DataTypeModel.TYPE_DATETIME2);
        } else if ("datetime3".equalsIgnoreCase(type)) {
            len = 8;
            model.setType(DataTypeModel.TYPE_DATETIME3);
        } else if (type != null && type.startsWith("char*")) {
            String types[] = type.split("\\*");
            try {
                len = Integer.parseInt(types[1]);
            } catch (NumberFormatException e) {
                len = 0;
            }
            model.setType(DataTypeModel.TYPE_STRING);
        } else if (type != null && type.startsWith("char2*")) {
            String types[] = type.split("\\*");
            try {
                len = Integer.parseInt(types[1]);
            } catch (NumberFormatException e) {
                len = 0;
            }
            model.setType(DataTypeModel.TYPE_STRING2);
        } else if (type != null && type.toUpperCase().startsWith("HEX*")) {
            String types[] = type.split("\\*");

            try {
                len = Integer.parseInt(types[1]);
            } catch (NumberFormatException e) {
                len = 0;
            }
            model.setType(DataTypeModel.TYPE_HEX);
        } else if ("version".equalsIgnoreCase(type)) {
            len = 2;
            model.setType(DataTypeModel.TYPE_VERSION);
        }

        model.setLen(len);
        return model;
    }

    /**
     * The default pattern is two hex digits. Types 1 and 4 take up to five decimal digits and
     * type 3 up to three, as getTypeData parses them; types 4 and 3 allow a leading minus sign.
     */
    public static String getTypeRegex(DataTypeModel dType) {
        // This default also applies to multi-byte, date, text and hex types, because only the
        // three codes below override it.
        String reg = "[0-9A-Fa-f]{2}";
        if (DataTypeModel.TYPE_U16 == dType.getType()) {
            reg = "[0-9]{1,5}";
        } else if (DataTypeModel.TYPE_S16 == dType.getType()) {
            reg = "(-){0,1}[0-9]{1,5}";
        } else if (DataTypeModel.TYPE_S8 == dType.getType()) {
            reg = "(-){0,1}[0-9]{1,3}";
        }
        return reg;
    }

    /**
     * The output array is sized from the model's length and filled by the branch that matches the
     * type. The text branches may replace it with the bytes of a string. Numeric branches do no
     * range checks, so bits beyond the field width are silently dropped.
     */
    public static byte[] getTypeData(String s, DataTypeModel typeModel) {
        int len = typeModel.getLen();
        int nums = 0;
        // Unsigned 32-bit values go through a long because values above 2147483647, up to
        // 4294967295, would fail Integer.parseInt.
        long l;

        byte[] data = new byte[len];
        // A parse failure is thrown to the caller, so bad input is not written as zero
        // bytes. Types 4 and 1 store the low byte first: "33312" is 0x8220 and gives 0x20, 0x82.
        if (typeModel.getType() == DataTypeModel.TYPE_S16 || typeModel.getType() == DataTypeModel.TYPE_U16) {// 整型数或无符号整型数
            try {
                nums = Integer.parseInt(s.trim());
            } catch (NumberFormatException e) {
                throw e;
            }
            // Negative input keeps its two's-complement bits: "-1" becomes 0xFF 0xFF, the same
            // bytes as "65535". "70000" (0x11170) loses its top bit and becomes 0x70 0x11.
            data[0] = (byte) (nums & 0xFF);
            data[1] = (byte) ((nums >> 8) & 0xFF);
        } else if (typeModel.getType() == DataTypeModel.TYPE_U16R || typeModel.getType() == DataTypeModel.TYPE_S16R) { // 整型数或无符号整型数逆序
            try {
                nums = Integer.parseInt(s.trim());
            } catch (NumberFormatException e) {
                throw e;
            }
            // The reversed variants put the high byte first: "300" (0x012C) becomes 0x01 0x2C.
            data[0] = (byte) ((nums >> 8) & 0xFF);
            data[1] = (byte) (nums & 0xFF);
        } else if (typeModel.getType() == DataTypeModel.TYPE_U24) {
            try {
                nums = Integer.parseInt(s.trim());
            } catch (NumberFormatException e) {
                throw e;
            }
            // Three bytes, high byte first: "70000" (0x011170) becomes 0x01 0x11 0x70.
            data[0] = (byte) ((nums >> 16) & 0xFF);
            data[1] = (byte) ((nums >> 8) & 0xFF);
            data[2] = (byte) (nums & 0xFF);
        } else if (typeModel.getType() == DataTypeModel.TYPE_S32) {//有符号整型数
            try {
                nums = Integer.parseInt(s.trim());
            } catch (NumberFormatException e) {
                throw e;
            }
            // Low byte first: 0x12345678 becomes 0x78 0x56 0x34 0x12.
            data[0] = (byte) (nums & 0xFF);
            data[1] = (byte) ((nums >> 8) & 0xFF);
            data[2] = (byte) ((nums >> 16) & 0xFF);
            data[3] = (byte) ((nums >> 24) & 0xFF);
        } else if (typeModel.getType() == DataTypeModel.TYPE_S32R) {//有符号长整型数
            try {
                nums = Integer.parseInt(s.trim());
            } catch (NumberFormatException e) {
                throw e;
            }
            // High byte first: 0x12345678 becomes 0x12 0x34 0x56 0x78.
            data[0] = (byte) ((nums >> 24) & 0xFF);
            data[1] = (byte) ((nums >> 16) & 0xFF);
            data[2] = (byte) ((nums >> 8) & 0xFF);
            data[3] = (byte) (nums & 0xFF);
        } else if (typeModel.getType() == DataTypeModel.TYPE_U32) {
            try {
                // "4294967295" fits in a long and encodes as four 0xFF bytes; a value with more
                // than 32 significant bits keeps only its low 32.
                l = Long.parseLong(s.trim());
                data[0] = (byte) (l & 0xFF);
                data[1] = (byte) ((l >> 8) & 0xFF);
                data[2] = (byte) ((l >> 16) & 0xFF);
                data[3] = (byte) ((l >> 24) & 0xFF);
            } catch (Exception e) {
                throw e;
            }
        } else if (typeModel.getType() == DataTypeModel.TYPE_U32R) {
            try {
                l = Long.parseLong(s.trim());
                // Same as the previous branch with the byte order reversed, high byte first.
                data[0] = (byte) ((l >> 24) & 0xFF);
                data[1] = (byte) ((l >> 16) & 0xFF);
                data[2] = (byte) ((l >> 8) & 0xFF);
                data[3] = (byte) (l & 0xFF);
            } catch (NumberFormatException e) {
                throw e;
            }

        } else if ("date".equalsIgnoreCase(typeModel.getTypeName())) {
            len = 2;
            Date d = DateUtil.getFormatDate(s);
            int year = DateUtil.getYear(d);
            int month = DateUtil.getMonth(d);
            int day = DateUtil.getDate(d);
            nums = ((year - 1980) << 9) + (month << 5) + day;
            data[1] = (byte) ((nums >> 8) & 0xFF);
            data[0] = (byte) (nums & 0xFF);
        } else if ("date2".equalsIgnoreCase(typeModel.getTypeName())) {
            len = 2;
            Date d = DateUtil.getFormatDate(s);
            int year = DateUtil.getYear(d);
            int month = DateUtil.getMonth(d);
            int day = DateUtil.getDate(d);
            // The same packing as "date", but the year offset is 2000, so 2024 stores 24 in the
            // top bits.
            nums = ((year - 2000) << 9) + (month << 5) + day;
            data[1] = (byte) ((nums >> 8) & 0xFF);
            data[0] = (byte) (nums & 0xFF);
        } else if ("datetime".equalsIgnoreCase(typeModel.getTypeName())) {// 日期时间
            Date d = DateUtil.getFormatFullDate(s);
            int year = DateUtil.getYear(d) - 2000;
            int month = DateUtil.getMonth(d);
            int day = DateUtil.getDate(d);
            int hour = DateUtil.getHour(d);
            int minute = DateUtil.getMinute(d);
            int second = DateUtil.getSecond(d);
            // Fields are stored in reverse order, seconds in data[0] up to year-2000 in data[5];
            // the TYPE_DATETIME decoder reads them back in the same reversed order.
            data[5] = (byte) (year & 0xFF);
            data[4] = (byte) (month & 0xFF);
            data[3] = (byte) (day & 0xFF);
            data[2] = (byte) (hour & 0xFF);
            data[1] = (byte) (minute & 0xFF);
            data[0] = (byte) (second & 0xFF);
        } else if ("datetime2".equalsIgnoreCase(typeModel.getTypeName())) {// 日期时间
            Date d = DateUtil.getFormatFullDate(s);
            int year = DateUtil.getYear(d) - 2000;
            int month = DateUtil.getMonth(d);
            int day = DateUtil.getDate(d);
            int hour = DateUtil.getHour(d);
            int minute = DateUtil.getMinute(d);
            int second = DateUtil.getSecond(d);
            // The same six fields as "datetime", but in forward order with year-2000 first.
            data[0] = (byte) (year & 0xFF);
            data[1] = (byte) (month & 0xFF);
            data[2] = (byte) (day & 0xFF);
            data[3] = (byte) (hour & 0xFF);
            data[4] = (byte) (minute & 0xFF);
            data[5] = (byte) (second & 0xFF);
        } else if (DataTypeModel.TYPE_DATETIME3 == typeModel.getType() || "datetime3".equalsIgnoreCase(typeModel.getTypeName())) {// 日期时间
            Date d = DateUtil.getFormatFullDate(s);
            int year = DateUtil.getYear(d);
            int month = DateUtil.getMonth(d);
            int day = DateUtil.getDate(d);
            int hour = DateUtil.getHour(d);
            int minute = DateUtil.getMinute(d);
            int millisecond = DateUtil.getSecond(d) * 1000;
            data[0] = (byte) (year & 0xFF);
            data[1] = (byte) ((year >> 8) & 0xFF);
            data[2] = (byte) (month & 0xFF);
            data[3] = (byte) (day & 0xFF);
            data[4] = (byte) (hour & 0xFF);
            data[5] = (byte) (minute & 0xFF);
            data[6] = (byte) (millisecond & 0xFF);
            data[7] = (byte) ((millisecond >> 8) & 0xFF);
        } else if (typeModel.getTypeName() != null && typeModel.getTypeName().startsWith("char*")) {//字符串
            // The value is padded with StringUtils.rpad and then cut to len characters. getBytes
            // uses the platform default charset, so non-ASCII text can produce more than len
            // bytes.
            String ret = StringUtils.rpad(s, " ", len);
            if (ret != null && ret.length() > len) {
                ret = ret.substring(0, len);
            }
            data = ret.getBytes();
        } else if (typeModel.getTypeName() != null && typeModel.getTypeName().startsWith("char2*")) {//字符串
            // The value is cut to len characters. If its encoding is still shorter than len bytes,
            // it is copied into a fresh array and the rest is filled with spaces. "ab" with len 5
            // gives 61 62 20 20 20.
            String ret = s;
            if (ret != null && ret.length() > len) {
                ret = ret.substring(0, len);
            }

            if (ret != null && ret.getBytes().length < len) {
                data = new byte[len];
                System.arraycopy(ret.getBytes(), 0, data, 0, ret.getBytes().length);
                for (int i = ret.getBytes().length; i < len; i++) {
                    data[i] = (byte) 0x20;
                }
                return data;
            }

            // This line is reached only when the encoded bytes are at least len long, so
            // multi-byte characters can make the result longer than len.
            data = ret.getBytes();
        } else if (typeModel.getTypeName() != null && typeModel.getTypeName().toUpperCase().startsWith("HEX*")) {//字节数组
            // Tokens are hexadecimal byte values separated by whitespace. Tokens beyond len are
            // ignored, blank tokens leave their byte at zero and an unparsable one throws. Only the
            // low byte is kept, so "1FF" becomes 0xFF.
            String[] sarr = s.split("\\s+");
            for (int i = 0; i < sarr.length; i++) {
                // A leading space makes split produce an empty first token, which shifts the
                // bytes: " 01 02" leaves data[0] at zero and puts 0x01 in data[1].
                if (i < data.length && !StringUtils.isBlank(sarr[i])) {
                    try {
                        int x = Integer.parseInt(sarr[i], 16);
                        data[i] = (byte) (x & 0xff);
                    } catch (NumberFormatException e) {
                        throw e;
                    }
                }
            }

            // The early return keeps the hex result exactly len bytes long.
            return data;
        } else if ("version".equalsIgnoreCase(typeModel.getTypeName())) {
            len = 2;
            // The first character is dropped whatever it is, and the rest is split on dots:
            // "V1.05" gives major 1 and minor 5, stored as 0x01 0x05. Input without a dot throws
            // when version[1] is read.
            String[] version = s.substring(1).split("\\.");
            int x = Integer.parseInt(version[0]);
            int y = Integer.parseInt(version[1]);
            data[0] = (byte) (x & 0xFF);
            data[1] = (byte) (y & 0xFF);
        } else {// 字节
            try {
                nums = Integer.parseInt(s.trim());
            } catch (NumberFormatException e) {
                throw e;
            }
            data[0] = (byte) (nums & 0xFF);
        }
        return data;
    }

    /**
     * Decoding is the reverse of getTypeData and is chosen only by type code. An unknown code
     * returns an empty string. An array shorter than the type's width throws
     * ArrayIndexOutOfBoundsException. Numeric results are built by appending the number to the
     * initial empty string, so they come out as decimal text.
     */
    public static String getTypeDatas(DataTypeModel typeModel, byte[] data) {
        String ret = "";
        long dat = 0;
        if (typeModel.getType() == DataTypeModel.TYPE_S16) {//有符号整型数
            dat = data[0];
            dat = dat & 0xFF;
            dat = dat | (((long) data[1] & 0xFF) << 8);
            // Sign fix-up for 16-bit values: 0xFF 0xFF first combines to 65535, which is at least
            // 0x8000, so subtracting 65536 gives -1.
            if (dat >= 0x8000) {
                dat = dat - 65536;
            }
            ret += dat;

        } else if (typeModel.getType() == DataTypeModel.TYPE_S16R) {//逆序有符号整型数
            dat = data[1];
            dat = dat & 0xFF;
            dat = dat | (((long) data[0] & 0xFF) << 8);
            if (dat >= 0x8000) {
                dat = dat - 65536;
            }
            ret += dat;
        } else if (typeModel.getType() == DataTypeModel.TYPE_S32) {//有符号整型数
            // Building the value in an int puts data[3] into bit 31, so the sign comes out right
            // with no adjustment: 0xFF 0xFF 0xFF 0xFF gives -1.
            int dat1 = data[0];
            dat1 = dat1 & 0xFF;
            dat1 = dat1 | ((data[1] & 0xFF) << 8);
            dat1 = dat1 | ((data[2] & 0xFF) << 16);
            dat1 = dat1 | ((data[3] & 0xFF) << 24);
            ret += dat1;

        } else if (typeModel.getType() == DataTypeModel.TYPE_S32R) {//有符号长整型数
            int dat1 = data[3];
            dat1 = dat1 & 0xFF;
            dat1 = dat1 | ((data[2] & 0xFF) << 8);
            dat1 = dat1 | ((data[1] & 0xFF) << 16);
            dat1 = dat1 | ((data[0] & 0xFF) << 24);
            ret += dat1;

        } else if (typeModel.getType() == DataTypeModel.TYPE_U16) {//无符号整型数
            dat = data[0];
            dat = dat & 0xFF;
            dat = dat | (((long) data[1] & 0xFF) << 8);
            ret += dat;
        } else if (typeModel.getType() == DataTypeModel.TYPE_U16R) {
            dat = data[1];
            dat = dat & 0xFF;
            dat = dat | (((long) data[0] & 0xFF) << 8);
            ret += dat;
        } else if (typeModel.getType() == DataTypeModel.TYPE_U32) {
            // The long casts keep data[3] << 24 from turning negative, so 0xFF 0xFF 0xFF 0xFF
            // decodes as 4294967295.
            dat = data[0];
            dat = dat & 0xFF;
            dat = dat | (((long) data[1] & 0xFF) << 8);
            dat = dat | (((long) data[2] & 0xFF) << 16);
            dat = dat | (((long) data[3] & 0xFF) << 24);
            dat = dat & 0xFFFFFFFFl;
            ret += dat;
        } else if (typeModel.getType() == DataTypeModel.TYPE_U32R) {
            dat = data[3];
            dat = dat & 0xFF;
            dat = dat | (((long) data[2] & 0xFF) << 8);
            dat = dat | (((long) data[1] & 0xFF) << 16);
            dat = dat | (((long) data[0] & 0xFF) << 24);
            dat = dat & 0xFFFFFFFFl;
            ret += dat;
        } else if (typeModel.getType() == DataTypeModel.TYPE_U24) {
            // Three bytes, high byte first: 0x01 0x11 0x70 gives 70000.
            int dat1 = data[2];
            dat1 = dat1 & 0xFF;
            dat1 = dat1 | ((data[1] & 0xFF) << 8);
            dat1 = dat1 | ((data[0] & 0xFF) << 16);
            dat1 = dat1 & 0xFFFFFF;
            ret += dat1;
        } else if (typeModel.getType() == DataTypeModel.TYPE_STRING) {//字符串
            // Uses the platform default charset. trim removes the space padding and any other
            // characters at or below U+0020 at either end, including NUL.
            ret = new String(data);
            ret = ret.trim();
        } else if (typeModel.getType() == DataTypeModel.TYPE_STRING2) {//字符串

            // 0xFF filler bytes are changed to NUL in the caller's own array, so trim can strip
            // them from the ends; any inside the text stay as NUL characters.
            for (int i = 0; i < data.length; i++) {
                if (0xff == (data[i] & 0xFF)) {
                    data[i] = 0;
                }
            }
            ret = new String(data);
            ret = ret.trim();
        } else if (typeModel.getType() == DataTypeModel.TYPE_U8) {//字节
            int dat1 = data[0];
            dat1 = dat1 & 0xFF;
            ret += dat1;
        } else if (typeModel.getType() == DataTypeModel.TYPE_S8) {//有符号字节
            int dat1 = data[0];
            dat1 = dat1 & 0xFF;
            // 0x80 decodes to 128 and is shifted to -128.
            if (dat1 >= 0x80) {
                dat1 = dat1 - 256;
            }
            ret += dat1;
        } else if (typeModel.getType() == DataTypeModel.TYPE_DATE) {//day
            // Reverses the 16-bit packing: 0x6F 0x58 gives year (0x58>>1)+1980 = 2024, month
            // (0x586F>>5)&0xF = 3 and day 0x6F&0x1F = 15. The result is "2024-3-15", without the
            // zero-padding the datetime forms use.
            int year = ((data[1] & 0xFF) >> 1) + 1980;
            int month = ((((data[1] & 0xFF) << 8) | (data[0] & 0xFF)) >> 5) & 0x0f;
            int day = data[0] & 0x1f;
            ret = year + "-" + month + "-" + day;
        } else if (typeModel.getType() == DataTypeModel.TYPE_DATE2) {//day
            int year = ((data[1] & 0xFF) >> 1) + 2000;
            int month = ((((data[1] & 0xFF) << 8) | (data[0] & 0xFF)) >> 5) & 0x0f;
            int day = data[0] & 0x1f;
            ret = year + "-" + month + "-" + day;
        } else if (typeModel.getType() == DataTypeModel.TYPE_DATETIME2) {//datetime
            int year = (data[0] & 0xFF) + 2000;
            int month = data[1] & 0xFF;
            int day = data[2] & 0xFF;
            int hour = data[3] & 0xFF;
            int minute = data[4] & 0xFF;
            int second = data[5] & 0xFF;
            ret = year + "-" + format(month + "") + "-" + format(day + "") + " "
                    + format(hour + "") + ":" + format(minute + "") + ":"
                    + format(second + "");
        } else if (typeModel.getType() == DataTypeModel.TYPE_DATETIME3) {//datetime long
            int year = data[1] & 0xFF;
            year = (year << 8) | (data[0] & 0xFF);
            int month = data[2] & 0xFF;
            int day = data[3] & 0xFF;
            int hour = data[4] & 0xFF;
            int minute = data[5] & 0xFF;
            int millisecond = data[7] & 0xFF;
            millisecond = (millisecond << 8) | (data[6] & 0xFF);
            // The stored value is in milliseconds, so 0x78 0xE6 (59000) gives 59 seconds. Only
            // whole seconds appear in the text.
            int second = millisecond / 1000;
            millisecond = millisecond % 1000;
            ret = year + "-" + format(month + "") + "-" + format(day + "") + " "
                    + format(hour + "") + ":" + format(minute + "") + ":"
                    + format(second + "");
        } else if (typeModel.getType() == DataTypeModel.TYPE_DATETIME) {//datetime
            // Reads the reversed layout written by getTypeData for "datetime": year from data[5],
            // seconds from data[0].
            int year = (data[5] & 0xFF) + 2000;
            int month = data[4] & 0xFF;
            int day = data[3] & 0xFF;
            int hour = data[2] & 0xFF;
            int minute = data[1] & 0xFF;
            int second = data[0] & 0xFF;
            ret = year + "-" + format(month + "") + "-" + format(day + "") + " "
                    + format(hour + "") + ":" + format(minute + "") + ":"
                    + format(second + "");
        } else if (typeModel.getType() == DataTypeModel.TYPE_HEX) {
            ret = "";
            String iret = "";
            for (int i = 0; i < data.length; i++) {
                // For negative bytes toHexString returns eight digits, "ffffff80" for 0x80, and
                // for small values one digit; prefixing zeros and keeping the last two gives "80"
                // and, for 5, "05".
                iret = "0000" + Integer.toHexString(data[i]);
                iret = iret.substring(iret.length() - 2, iret.length());
                ret = ret + " " + iret.toUpperCase();
            }
            // Removes the leading space added before the first byte; an empty array returns "".
            if (ret.length() > 1) {
                ret = ret.substring(1);
            }
        } else if (DataTypeModel.TYPE_VERSION == typeModel.getType()) {// 版本号
            ret = "";
            int x = data[0] & 0xFF;
            int y = data[1] & 0xFF;
            // The minor part is padded to two digits, so bytes 0x01 0x05 decode to "V1.05", which
            // getTypeData parses back to the same bytes.
            ret = (y < 10) ? "0" + y : y + "";
            ret = "V" + x + "." + ret;
        }

        return ret;
    }

    /**
     * Left-pads a number to two digits: "7" becomes "007".substring(1) = "07", and "12" becomes
     * "0012".substring(2) = "12". Null or empty input gives "00", and longer strings are returned
     * unchanged.
     */
    private static String format(String formatStr) {
        int length = 0;
        String zero = "00";

        if (null == formatStr) {
            return zero;
        }

        length = formatStr.length();
        if (length > 2) {
            return formatStr;
        }

        String str = zero + formatStr;
        return str.substring(length);

    }

    /**
     * A round trip as U16: "33312" encodes to 20 82, and those bytes decode back to 33312. The
     * short -32224 printed first holds the same 16 bits, 0x8220, read as signed.
     */
    public static void main(String[] args) {
        DataTypeModel dataTypeModel = DataTypeUtils.getDataType("U16");
        short s = -32224;
        System.out.println("s=" + s);


        byte[] data = DataTypeUtils.getTypeData("33312", dataTypeModel);
        System.out.println(Integer.toHexString(data[0] & 0xFF) + " " + Integer.toHexString(data[1] & 0xFF));
        data = new byte[]{(byte) 0x20, (byte) 0x82};
        System.out.println(DataTypeUtils.getTypeDatas(dataTypeModel, data));

    }

}
