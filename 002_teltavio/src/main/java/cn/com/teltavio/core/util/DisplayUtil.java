/*
 * Turns raw values into display text and back, driven by a TemplateModel's display type: 16 for
 * hex, 2 for binary, 10 for a scaled decimal and 12 for unchanged text. getDisplayValue multiplies
 * by range and then adds skewing before formatting. getDisplayWriteValue reverses that order,
 * subtracting skewing and then dividing by range, so a read value written back returns to its raw
 * integer when the arithmetic is exact.
 */
package cn.com.teltavio.core.util;

import cn.com.teltavio.core.model.DataTypeModel;
import cn.com.teltavio.core.model.TemplateModel;

public class DisplayUtil {

	public static final String DEFAULT_FORMAT="%.1f";
	public static final String FORMAT="%,.1f";
	/**
	 * 解析显示规则，设定规则如下：包括进制转换的显示和比例
	 * 
	 * @param model
	 *            TemplateModel
	 * @param value
	 *            String
	 * @return String
	 */
	public static String getDisplayValue(TemplateModel model, String value) {
		return getDisplayValue(model, value,DEFAULT_FORMAT);
	}
	
	
	
	/**
	 * 解析显示规则，设定规则如下：包括进制转换的显示和比例
	 * 
	 * @param model
	 *            TemplateModel
	 * @param value
	 *            String
	 * @return String
	 */
	public static String getDisplayValue(TemplateModel model, String value, String format) {
		String ret = null;
		try {
			if(StringUtils.isBlank(value)){ 
				return "";
			}
			
			if (model == null) {
				return  value;
			}
			else {

				ret = value;
				// The raw value must be a decimal integer. Its hex form is cut to 8, 4 or 2 digits
				// by the field type, so 255 for U8 shows FF and -1 for U16 shows FFFF.
				if ("16".equalsIgnoreCase(model.getDisplayType())) {
					Long iret = Long.parseLong(ret);
					ret = "00000000" + Long.toHexString(iret);
					if ("U32".equals(model.getType()) || "U32R".equals(model.getType()) || "S32".equals(model.getType()))
						ret = ret.substring(ret.length() - 8).toUpperCase();
					else if ("U16".equals(model.getType()) || "S16".equals(model.getType()) || "U16R".equals(model.getType()))
						ret = ret.substring(ret.length() - 4).toUpperCase();
					else
						ret = ret.substring(ret.length() - 2).toUpperCase();
				} else if ("2".equalsIgnoreCase(model.getDisplayType())) {
					Long iret = Long.parseLong(ret);
					ret = Long.toBinaryString(iret);
				} else if ("12".equalsIgnoreCase(model.getDisplayType())) {
					// 原值显示
				} else if ("10".equalsIgnoreCase(model.getDisplayType())) {
					try {
						// A value with a fraction fails here and is shown as it arrived, since the
						// inner catch leaves ret unchanged. With range 0.1 and skewing -40, raw
						// 1234 becomes 123.4 - 40 = 83.4.
						double retval = Long.parseLong(ret);
						Double rang = NumberUtils.parseDouble(model.getRange());
						if (rang != null)
							retval = MathUtils.mul(retval, rang);
						Double skewing = NumberUtils.parseDouble(model.getSkewing()); 
						if (skewing != null)
							retval = MathUtils.sum(retval, skewing);
						// String.format uses the default locale, so FORMAT adds grouping
						// separators, and the ".0" strip only applies where the decimal separator
						// is a dot.
						ret = String.format(StringUtils.isBlank(format) ? DEFAULT_FORMAT : format, retval);
						if (ret.endsWith(".0"))
							ret = ret.substring(0, ret.length() - 2);
					} catch (Exception e) {

					}
				}
			}
		} catch (NumberFormatException e) {
			// Only hex and binary parse failures reach here, and they display as an empty string.
			ret = "";
		}
		if (ret == null) {
			return "";
		}
		return ret;
	}

	/**
	 * 解析显示规则，设定规则如下：包括进制转换的显示和比例
	 * 
	 * @param model
	 *            TemplateModel
	 * @return String
	 */
	public static String getDisplayValue(TemplateModel model) {
		// A null model passes a null value, which the blank check turns into an empty string.
		return  getDisplayValue(model, model == null ? null : model.getRetVal());
	}

	/**
	 * 解析显示规则，设定规则如下：把显示值反算为要写入的值 包括进制转换的显示和比例
	 * 
	 * @param value
	 *            String
	 * @param model
	 *            TemplateModel
	 * @return String
	 */
	public static String getDisplayWriteValue(String value, TemplateModel model) {
		DataTypeModel type = null;
		String rets = "0";
		if (model != null)
			type = DataTypeUtils.getDataType(model.getType());
		try {
			if ("16".equalsIgnoreCase(model.getDisplayType())) {
				Long iret = Long.parseLong(value, 16);
				rets = iret + "";
			} else if ("2".equalsIgnoreCase(model.getDisplayType())) {
				Long iret = Long.parseLong(value, 2);
				rets = iret + "";
			} else if ("12".equalsIgnoreCase(model.getDisplayType())) {
				rets = value;
			} else if ("10".equalsIgnoreCase(model.getDisplayType())) {
				// String fields skip scaling. For other fields with skewing -40 and range 2, input
				// 60 becomes (60 + 40) / 2 = 50, and the cast to long drops any fraction toward
				// zero.
				if (type.getType() != DataTypeModel.TYPE_STRING) {
					double rang = 1.0;
					double retval = 0;
					try {
						retval = Double.parseDouble(value);

						Double skewing = NumberUtils.parseDouble(model.getSkewing());
						if (skewing != null)
							retval = MathUtils.sub(retval, skewing);
						if (!StringUtils.isBlank(model.getRange())) {
							rang = Double.parseDouble(model.getRange());
							retval = MathUtils.div(retval, rang);
						}
						value = (long)retval +"";
					} catch (NumberFormatException e) {

					}
				}
				// A decimal entry that does not parse is passed through as typed, because the
				// inner catch leaves value untouched.
				rets = value;
			} else {
				rets = value;
			}
		} catch (NumberFormatException e) {
			// Reached by a hex or binary entry that does not parse, which is written as 0.
			rets = "0";
		}
		return rets;
	}

}
