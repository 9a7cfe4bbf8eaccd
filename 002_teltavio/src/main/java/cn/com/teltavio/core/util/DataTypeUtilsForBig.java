/*
 * Converts between display strings and the raw bytes of device fields, keyed by a type name such
 * as U16, datetime3, char*N or HEX*N. getDataType turns the name into a DataTypeModel holding a
 * type constant and a byte length, and that model drives both directions: getTypeData encodes a
 * string into bytes and getTypeDatas decodes bytes back into text. U16, U32 and S32 are
 * big-endian, while the R variants and the packed dates put the low byte first. Encoding picks the
 * date, string, hex and version branches by the stored type name, and decoding picks every branch
 * by the type constant, so both must be set as getDataType sets them.
 */
package cn.com.teltavio.core.util;

import cn.com.teltavio.core.model.DataTypeModel;

import java.util.Date;

public class DataTypeUtilsForBig {

    /**
     * The name is matched case-insensitively, except that the char* prefix must be lower case. An
     * unrecognised or null name keeps length 1 and never calls setType, so the type constant stays
     * at whatever a new DataTypeModel holds.
     */
    public static DataTypeModel getDataType(String type) {
        DataTypeModel model = new DataTypeModel();
        int len = 1;
        model.setTypeName(type);
        if ("S16".equalsIgnoreCase(type)) {
            len = 2;
            model.setType(DataTypeModel.TYPE_S16);
        } else if ("U16".equalsIgnoreCase(type)) {
            len = 2;
            model.setType(DataTypeModel.TYPE_U16);
        } else if ("U16R".equalsIgnoreCase(type)) {
            len = 2;
            model.setType(DataTypeModel.TYPE_U16R);
        } else if ("U32".equalsIgnoreCase(type)) {
            len = 4;
            model.setType(DataTypeModel.TYPE_U32);
        } else if ("U32R".equalsIgnoreCase(type)) {
            len = 4;
            model.setType(DataTypeModel.TYPE_U32R);
        } else if ("S32".equalsIgnoreCase(type)) {
            len = 4;
            model.setType(DataTypeModel.TYPE_S32);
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
        }
        else if (type != null && type.startsWith("char*")) {
            // The length is the number after the asterisk, so "char*16" splits into "char" and
            // "16" and gives 16 bytes; a non-numeric suffix gives length 0.
            String[] types = type.split("\\*");
            try {
                len = Integer.parseInt(types[1]);
            } catch (NumberFormatException e) {
                len = 0;
            }
            model.setType(DataTypeModel.TYPE_STRING);
        } else if (type != null && type.toUpperCase().startsWith("HEX*")) {
            // Parsed the same way as char*, but the prefix matches in any case, so "hex*4" and
            // "HEX*4" both give a 4-byte field.
            String[] types = type.split("\\*");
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
     * 获取写入数据的输入值校验正则
     */
    public static String getTypeRegex(DataTypeModel dType) {
        // Any type not listed, including U8, U32 and the date types, gets the pattern for exactly
        // two hex digits.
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
     * 将显示的字符串按数据类型转换为字节数组
     *
     * @param s       显示的字符串
     * @param typeModel DataTypeModel 当前类型
     * @return byte[] 返回该显示字符串表示的字节数组
     */
    public static byte[] getTypeData(String s, DataTypeModel typeModel) {
        // The model's length must cover the highest index the chosen branch writes: 2 for 16-bit
        // types, 4 for 32-bit, 6 for datetime and datetime2, and 8 for datetime3, as getDataType
        // sets it.
        int len = typeModel.getLen();
        int nums = 0;
        byte[] data = new byte[len];
        // A parse failure is thrown to the caller, so bad input is not written as zero bytes.
        if (typeModel.getType() == DataTypeModel.TYPE_S16 || typeModel.getType() == DataTypeModel.TYPE_U16) {
            try {
                nums = Integer.parseInt(s.trim());
            } catch (NumberFormatException e) {
                throw e;
            }
            // Big-endian, so 300 (0x012C) gives data[0]=0x01 and data[1]=0x2C; an S16 of -200
            // keeps its low 16 bits, 0xFF38.
            data[0] = (byte) (nums >> 8 & 0xff);
            data[1] = (byte) (nums & 0xff);
        } else if (typeModel.getType() == DataTypeModel.TYPE_U16R) {
            try {
                nums = Integer.parseInt(s.trim());
            } catch (NumberFormatException e) {
                throw e;
            }
            // Byte order is swapped against U16, so 300 gives data[0]=0x2C and data[1]=0x01.
            data[1] = (byte) (nums >> 8 & 0xff);
            data[0] = (byte) (nums & 0xff);
        } else if (typeModel.getType() == DataTypeModel.TYPE_S32 || typeModel.getType() == DataTypeModel.TYPE_U32) {
            try {
                // parsed as a long, so a U32 above 2147483647 keeps its low 32 bits
                nums = (int) Long.parseLong(s.trim());
            } catch (NumberFormatException e) {
                throw e;
            }
            // The most significant byte goes to data[0]. 4294967295 casts to -1 and so writes FF
            // FF FF FF, the same bytes as S32 -1.
            data[3] = (byte) (nums & 0xff);
            data[2] = (byte) ((nums >> 8) & 0xff);
            data[1] = (byte) ((nums >> 16) & 0xff);
            data[0] = (byte) ((nums >> 24) & 0xff);
        } else if (typeModel.getType() == DataTypeModel.TYPE_U32R) {
            try {
                nums = (int) Long.parseLong(s.trim());
            } catch (NumberFormatException e) {
                throw e;
            }
            // Reverse of the U32 layout, so 0x12345678 is written 78 56 34 12.
            data[3] = (byte) ((nums >> 24) & 0xff);
            data[2] = (byte) ((nums >> 16) & 0xff);
            data[1] = (byte) ((nums >> 8) & 0xff);
            data[0] = (byte) (nums & 0xff);
        } else if ("date".equalsIgnoreCase(typeModel.getTypeName())) {
            len = 2;
            Date d = DateUtil.getFormatDate(s);
            int year = DateUtil.getYear(d);
            int month = DateUtil.getMonth(d);
            int day = DateUtil.getDate(d);
            // Packs 7 bits of years since 1980, 4 bits of month and 5 bits of day. Year 2024,
            // month 3, day 15 gives 44*512+3*32+15 = 22639 = 0x586F, stored low byte first as 6F
            // 58.
            int x = (year - 1980) * 512 + month * 32 + day;
            data[1] = (byte) ((x >> 8) & 0xff);
            data[0] = (byte) (x & 0xff);
        } else if ("date2".equalsIgnoreCase(typeModel.getTypeName())) {
            len = 2;
            Date d = DateUtil.getFormatDate(s);
            int year = DateUtil.getYear(d);
            int month = DateUtil.getMonth(d);
            int day = DateUtil.getDate(d);
            // Same packing as date but counting from 2000, so only years 2000 to 2127 fit the
            // 7-bit field.
            int x = (year - 2000) * 512 + month * 32 + day;
            data[1] = (byte) ((x >> 8) & 0xff);
            data[0] = (byte) (x & 0xff);
        }

        else if ("datetime".equalsIgnoreCase(typeModel.getTypeName())) {
            Date d = DateUtil.getFormatFullDate(s);
            int year = DateUtil.getYear(d) - 2000;
            int month = DateUtil.getMonth(d);
            int day = DateUtil.getDate(d);
            int hour = DateUtil.getHour(d);
            int minute = DateUtil.getMinute(d);
            int second = DateUtil.getSecond(d);
            // Six single bytes, seconds first and years since 2000 last; 2024-03-15 10:20:30 gives
            // 1E 14 0A 0F 03 18.
            data[0] = (byte) (second & 0xff);
            data[1] = (byte) (minute & 0xff);
            data[2] = (byte) (hour & 0xff);
            data[3] = (byte) (day & 0xff);
            data[4] = (byte) (month & 0xff);
            data[5] = (byte) (year & 0xff);
        } else if ("datetime2".equalsIgnoreCase(typeModel.getTypeName())) {
            Date d = DateUtil.getFormatFullDate(s);
            int year = DateUtil.getYear(d) - 2000;
            int month = DateUtil.getMonth(d);
            int day = DateUtil.getDate(d);
            int hour = DateUtil.getHour(d);
            int minute = DateUtil.getMinute(d);
            int second = DateUtil.getSecond(d);
            // Same fields as datetime in the opposite order: year offset first, seconds last.
            data[0] = (byte) (year & 0xff);
            data[1] = (byte) (month & 0xff);
            data[2] = (byte) (day & 0xff);
            data[3] = (byte) (hour & 0xff);
            data[4] = (byte) (minute & 0xff);
            data[5] = (byte) (second & 0xff);
        } else if (DataTypeModel.TYPE_DATETIME3 == typeModel.getType() || "datetime3".equalsIgnoreCase(typeModel.getTypeName())) {
            Date d = DateUtil.getFormatFullDate(s);
            int year = DateUtil.getYear(d);
            int month = DateUtil.getMonth(d);
            int day = DateUtil.getDate(d);
            int hour = DateUtil.getHour(d);
            int minute = DateUtil.getMinute(d);
            // Seconds are stored as milliseconds, so 59 seconds becomes 59000 = 0xE678.
            int millisecond = DateUtil.getSecond(d)*1000;
            // Year and milliseconds are 16-bit little-endian pairs: 2024 = 0x07E8 gives E8 07, and
            // 59000 gives 78 E6 in data[6] and data[7].
            data[0] = (byte) (year & 0xff);
            data[1] = (byte) ((year >> 8)&0xff);
            data[2] = (byte) (month & 0xff);
            data[3] = (byte) (day & 0xff);
            data[4] = (byte) (hour & 0xff);
            data[5] = (byte) (minute & 0xff);
            data[6] = (byte) (millisecond & 0xff);
            data[7] = (byte) ((millisecond >> 8)&0xff);
        } else if (typeModel.getTypeName() != null && typeModel.getTypeName().startsWith("char*")) {
            // Pads with spaces to the field length and then cuts to it, so "ab" in char*4 becomes
            // "ab  ". getBytes uses the platform charset, so a non-ASCII character can make the
            // returned array longer than the field.
            String ret = StringUtils.rpad(s, " ", len);
            if (ret != null && ret.length() > len) {
                ret = ret.substring(0, len);
            }
            data = ret.getBytes();
        } else if (typeModel.getTypeName() != null && typeModel.getTypeName().toUpperCase().startsWith("HEX*")) {
            // Tokens are whitespace-separated hex bytes, so "0A ff 3" fills 0A FF 03. Tokens past
            // the field length are ignored, and unfilled bytes stay zero.
            String[] sarr = s.split("\\s+");
            for (int i = 0; i < sarr.length; i++) {
                if (i < data.length && !StringUtils.isBlank(sarr[i])) {
                    try {
                        int x = Integer.parseInt(sarr[i], 16);
                        data[i] = (byte) (x & 0xff);
                    } catch (NumberFormatException e) {
                        throw e;
                    }
                }
            }
        } else if ("version".equalsIgnoreCase(typeModel.getTypeName())) {
            len = 2;
            // Drops the first character, the V prefix, and splits on the dot, so "V1.2" writes 01
            // 02; getTypeDatas prints those bytes back as "V1.02".
            String[] version = s.substring(1).split("\\.");
            int x = Integer.parseInt(version[0]);
            int y = Integer.parseInt(version[1]);
            data[0] = (byte) (x & 0xff);
            data[1] = (byte) (y & 0xff);
        }
        else {
            try {
                nums = Integer.parseInt(s.trim());
            } catch (NumberFormatException e) {
                throw e;
            }
            // Any other type writes the low 8 bits of the number, so "300" gives 0x2C and "-1"
            // gives 0xFF.
            data[0] = (byte) (nums & 0xff);
        }

        // 返回的数组
        return data;
    }

    /**
     * Decodes by the type constant and returns an empty string for a constant with no branch. The
     * array must hold at least as many bytes as the chosen branch reads.
     */
    public static String getTypeDatas(DataTypeModel typeModel, byte[] data) {
        int dat = 0;
        String ret = "";
        if (typeModel.getType() == DataTypeModel.TYPE_S16) {
            dat = data[1] & 0xff;
            dat |= ((data[0] << 8) & 0xff00);
            // Rebuilds the unsigned 16-bit value and then maps 0x8000 and above to negatives, so
            // FF 38 gives 65336 - 65536 = -200.
            if (dat >= 0x8000) {
                dat = dat - 65536;
            }
            ret += dat;
        } else if (typeModel.getType() == DataTypeModel.TYPE_S32) {
            dat = data[3] & 0xff;
            dat |= ((data[2] << 8) & 0xff00);
            dat |= ((data[1] << 16) & 0xff0000);
            // Assembled in an int, so a top byte of 0x80 or more yields a negative number without
            // extra sign handling.
            dat |= ((data[0] << 24) & 0xff000000);
            ret += dat;
        } else if (typeModel.getType() == DataTypeModel.TYPE_U16) {
            dat = data[1] & 0xff;
            dat |= ((data[0] << 8) & 0xff00);
            ret += dat;
        } else if (typeModel.getType() == DataTypeModel.TYPE_U16R) {
            dat = data[0] & 0xff;
            dat |= ((data[1] << 8) & 0xff00);
            ret += dat;
        } else if (typeModel.getType() == DataTypeModel.TYPE_U32) {
            long xdat = 0;
            xdat = data[3] & 0xff;
            xdat |= ((data[2] << 8) & 0xff00);
            xdat |= ((data[1] << 16) & 0xff0000);
            xdat |= ((data[0] << 24) & 0xff000000);
            // Each shifted term is an int, and the top-byte term sign-extends when ORed into the
            // long; this mask restores the unsigned value, so FF FF FF FF yields 4294967295 rather
            // than -1.
            xdat = xdat & 0xffffffffL;
            ret += xdat;
        } else if (typeModel.getType() == DataTypeModel.TYPE_U32R) {
            long xdat = 0;
            xdat = data[0] & 0xff;
            xdat |= ((data[1] << 8) & 0xff00);
            xdat |= ((data[2] << 16) & 0xff0000);
            xdat |= ((data[3] << 24) & 0xff000000);
            xdat = xdat & 0xffffffffL;
            ret += xdat;
        } else if (typeModel.getType() == DataTypeModel.TYPE_STRING) {
            // Decodes with the platform charset and trims, which removes the space padding that
            // getTypeData added.
            ret = new String(data);
            ret = ret.trim();
        } else if (typeModel.getType() == DataTypeModel.TYPE_U8) {
            dat = data[0] & 0xff;
            ret += dat;
        } else if (typeModel.getType() == DataTypeModel.TYPE_S8) {
            dat = data[0] & 0xff;
            // Bytes 0x80 to 0xFF map to -128 to -1.
            if (dat >= 0x80) {
                dat -= 256;
            }
            ret += dat;
        } else if (typeModel.getType() == DataTypeModel.TYPE_DATE) {
            // Undoes the 16-bit packing: the year is the top 7 bits, the month bits 5 to 8 and the
            // day the low 5 bits of the little-endian word. So 6F 58 gives "2024-3-15", with no
            // zero padding.
            int year = ((data[1] & 0xff) >> 1) + 1980;
            int month = ((((data[1] & 0xff) << 8) | (data[0] & 0xff)) >> 5) & 0xF;
            int day = (data[0] & 0x1F);
            ret = (new StringBuilder()).append(year).append("-").append(month).append("-").append(day).toString();
        } else if (typeModel.getType() == DataTypeModel.TYPE_DATE2) {
            int year = ((data[1] & 0xff) >> 1) + 2000;
            int month = ((((data[1] & 0xff) << 8) | (data[0] & 0xff)) >> 5) & 0xF;
            int day = (data[0] & 0x1F);
            ret = (new StringBuilder()).append(year).append("-").append(month).append("-").append(day).toString();
        }

        else if (typeModel.getType() == DataTypeModel.TYPE_DATETIME2) {
            // Fields are read in datetime2 order, and format pads each to two digits, as in
            // 2024-03-15 10:20:30.
            int year = (data[0] & 0xff)+2000;
            int month = data[1] & 0xff;
            int day = data[2] & 0xff;
            int hour = data[3] & 0xff;
            int minute = data[4] & 0xff;
            int second = data[5] & 0xff;
            ret = (new StringBuilder()).append(year).append("-").append(format(new StringBuilder().append(month).toString())).append("-").append(format(new StringBuilder().append(day).toString())).append(" ").append(format(new StringBuilder().append(hour).toString()))
                    .append(":").append(format(new StringBuilder().append(minute).toString())).append(":").append(format(new StringBuilder().append(second).toString()))
                    .toString();
        } else if (typeModel.getType() == DataTypeModel.TYPE_DATETIME3) {
            int year = data[1] & 0xff;
            year = (year<<8)|(data[0] & 0xff);
            int month = data[2] & 0xff;
            int day = data[3] & 0xff;
            int hour = data[4] & 0xff;
            int minute = data[5] & 0xff;
            // Reads the 16-bit little-endian millisecond count and splits it into whole seconds
            // and a remainder; the text shows seconds only.
            int millisecond = data[7] & 0xff;
             millisecond = (millisecond<<8)|(data[6] & 0xff);
             int second = millisecond/1000;
             millisecond = millisecond%1000;

            ret = (new StringBuilder()).append(year).append("-").append(format(new StringBuilder().append(month).toString())).append("-").append(format(new StringBuilder().append(day).toString())).append(" ").append(format(new StringBuilder().append(hour).toString()))
                    .append(":").append(format(new StringBuilder().append(minute).toString())).append(":").append(format(new StringBuilder().append(second).toString()))
                    .toString();
        }

        else if (typeModel.getType() == DataTypeModel.TYPE_DATETIME) {
            // Bytes are read in reverse order against datetime2: seconds in data[0], year offset
            // in data[5].
            int year = (data[5] & 0xff)+2000;
            int month = data[4] & 0xff;
            int day = data[3] & 0xff;
            int hour = data[2] & 0xff;
            int minute = data[1] & 0xff;
            int second = data[0] & 0xff;
            ret = (new StringBuilder()).append(year).append("-").append(format(new StringBuilder().append(month).toString())).append("-").append(format(new StringBuilder().append(day).toString())).append(" ").append(format(new StringBuilder().append(hour).toString()))
                    .append(":").append(format(new StringBuilder().append(minute).toString())).append(":").append(format(new StringBuilder().append(second).toString()))
                    .toString();
        }
        else if (typeModel.getType() == DataTypeModel.TYPE_HEX)//hex
        {
            ret = "";
            String iret = "";
            for (int i = 0; i < data.length; i++) {
                // Integer.toHexString sign-extends a negative byte, so -128 becomes ffffff80.
                // Prefixing zeros and keeping the last two characters gives 80, and byte 5 gives
                // 05.
                iret = new StringBuilder().append("0000").append(Integer.toHexString(data[i])).toString();
                iret = iret.substring(iret.length() - 2, iret.length());
                ret += " " + iret.toUpperCase();
            }
            // Removes the space added before the first byte; an empty array gives an empty string.
            if (ret.length() > 1) {
                ret = ret.substring(1);
            }
            return ret;
        }
        else if ((DataTypeModel.TYPE_VERSION == typeModel.getType()))
        {
            ret = "";
            int x = data[0] & 0xff;
            int y = data[1] & 0xff;
            // The minor number is padded to two digits but the major is not, so 01 02 gives V1.02
            // and 01 0C gives V1.12.
            ret = y < 10 ? new StringBuilder().append("0").append(y).toString() : new StringBuilder().append(y).toString();
            ret = new StringBuilder().append("V").append(x).append(".").append(ret).toString();
        }
        return ret;
    }

    /**
     * Left-pads to two characters with zeros: "7" becomes "07" and "12" stays. A longer string
     * comes back unchanged, and null or empty gives "00".
     */
    private static String format(String formatStr) {
        int length = 0;
        final String zero = "00";
        if (formatStr == null) {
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
     * Decodes bytes F0 20 as date2: 32>>1 plus 2000 is 2016, (0x20F0>>5)&0xF is 7 and 0xF0&0x1F is
     * 16, so it prints 2016-7-16.
     */
    public static void main(String[] args) {
        DataTypeModel type = new DataTypeModel();
        type.setTypeName("date2");
        type.setType(DataTypeModel.TYPE_DATE2);
        byte[] data = new byte[] { (byte) 240, (byte) 32 };
        System.out.println(getTypeDatas(type, data));
    }

}
