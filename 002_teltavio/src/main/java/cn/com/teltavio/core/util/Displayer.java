/*
 * Converts between raw register values and the strings shown to users. The template's display type
 * picks the conversion: "16" is hex, "2" is binary, "12" is unchanged and "10" is scaled decimal.
 * getDisplayValue turns a raw integer into its display form, multiplying by range and adding
 * skewing. getDisplayWriteValue undoes that for user input: it subtracts skewing, divides by range
 * and returns a decimal integer string.
 */
package cn.com.teltavio.core.util;

import cn.com.teltavio.core.model.DataTypeModel;
import cn.com.teltavio.core.model.TemplateModel;

public class Displayer {
    /**
     * Used when no format or a blank one is given; it shows one decimal place without grouping
     * separators.
     */
    public static final String DEFAULT_FORMAT = "%.1f";
    /**
     * Same precision as the default but with grouping separators, e.g. 1234.5 becomes "1,234.5" in
     * an English locale.
     */
    public static final String FORMAT = "%,.1f";

    public String getDisplayValue(TemplateModel model, String value) {
        return getDisplayValue(model, value, DEFAULT_FORMAT);
    }

    public String getDisplayValue(TemplateModel model, String value, String format) {
        String ret = null;
        try {
            if (StringUtils.isBlank(value)) {
                return "";
            }
            if (model == null) {
                return value;
            }
            ret = value;
            if ("16".equalsIgnoreCase(model.getDisplayType())) {
                // A non-numeric value throws NumberFormatException here, which the outer catch
                // turns into "".
                Long iret = Long.parseLong(ret);
                // pad with zeros so the width-specific substring below always has enough digits
                ret = new StringBuilder("00000000").append(Long.toHexString(iret)).toString();
                // The type picks the digit count: e.g. "255" with type U16 becomes "00000000ff",
                // then its last four characters "00FF".
                if ("U32".equals(model.getType()) || "U32R".equals(model.getType()) || "S32".equals(model.getType())) {
                    ret = ret.substring(ret.length() - 8).toUpperCase();
                } else if ("U16".equals(model.getType()) || "S16".equals(model.getType()) || "U16R".equals(model.getType())) {
                    ret = ret.substring(ret.length() - 4).toUpperCase();
                } else {
                    // Types not listed above keep two hex digits, so larger values lose their high
                    // digits.
                    ret = ret.substring(ret.length() - 2).toUpperCase();
                }
            } else if ("2".equalsIgnoreCase(model.getDisplayType())) {
                Long iret = Long.parseLong(ret);
                ret = Long.toBinaryString(iret);
            } else if ("12".equalsIgnoreCase(model.getDisplayType())) {
                // value is shown unchanged
            } else if ("10".equalsIgnoreCase(model.getDisplayType())) {
                try {
                    // The value is parsed as a long, so one with a decimal point fails and the
                    // inner catch leaves the raw value shown.
                    double retval = Long.parseLong(ret);
                    Double rang = NumberUtils.parseDouble(model.getRange());
                    if (rang != null) {
                        retval = MathUtils.mul(retval, rang);
                    }
                    Double skewing = NumberUtils.parseDouble(model.getSkewing());
                    if (skewing != null) {
                        retval = MathUtils.sum(retval, skewing);
                    }
                    // A blank format falls back to the default, so callers may pass null.
                    ret = String.format(StringUtils.isBlank(format) ? DEFAULT_FORMAT : format, retval);
                    // Only a trailing ".0" is trimmed; e.g. "120" with range "0.1" and no skewing
                    // formats as "12.0" and is shown as "12".
                    if (ret.endsWith(".0")) {
                        ret = ret.substring(0, ret.length() - 2);
                    }
                } catch (Exception e) {
                    //ignore
                }
            }
        } catch (NumberFormatException e) {
            // Only hex or binary parse failures reach here, since the decimal branch catches its
            // own exceptions.
            ret = "";
        }
        if (ret == null) {
            return "";
        }
        return ret;
    }

    public String getDisplayValue(TemplateModel model) {
        // Shows the model's own stored raw value with the default format.
        return getDisplayValue(model, model == null ? null : model.getRetVal());
    }

    public String getDisplayWriteValue(String value, TemplateModel model) {
        DataTypeModel type = null;
        // Returned when the input cannot be parsed in the hex or binary branches.
        String rets = "0";
        if (model != null) {
            type = DataTypeUtils.getDataType(model.getType());
        }
        try {
            if ("16".equalsIgnoreCase(model.getDisplayType())) {
                // Reverses the hex display: "00FF" parses to 255 and is returned as "255".
                Long iret = Long.parseLong(value, 16);
                rets = iret.toString(); //十位
            } else if ("2".equalsIgnoreCase(model.getDisplayType())) {
                Long iret = Long.parseLong(value, 2);
                rets = iret.toString(); //十位
            } else if ("12".equalsIgnoreCase(model.getDisplayType())) {
                rets = value;
            } else if ("10".equalsIgnoreCase(model.getDisplayType())) {
                // String-typed data skips scaling and is passed through as typed.
                if (type.getType() != DataTypeModel.TYPE_STRING) {
                    double retval = 0;
                    double rang = 1;
                    try {
                        retval = Double.parseDouble(value);
                        Double skewing = NumberUtils.parseDouble(model.getSkewing());
                        if (skewing != null) {
                            // Steps run in the reverse order of display, subtracting skewing
                            // before dividing by range, so a shown "12" with range "0.1" maps back
                            // to about 120.
                            retval = MathUtils.sub(retval, skewing);
                        }
                        if (!StringUtils.isBlank(model.getRange())) { //除数不为空
                            rang = Double.parseDouble(model.getRange());
                            retval = MathUtils.div(retval, rang);
                        }
                        // The cast truncates toward zero, so any fractional part is dropped rather
                        // than rounded.
                        value = String.valueOf((long) retval);
                    } catch (NumberFormatException e) {
                    }
                }
                // If the input was not numeric, it is returned unchanged.
                rets = value;
            } else {
                // Unrecognised display types pass the input through.
                rets = value;
            }
        } catch (NumberFormatException e) {
            rets = "0";
        }
        return rets;
    }
}
