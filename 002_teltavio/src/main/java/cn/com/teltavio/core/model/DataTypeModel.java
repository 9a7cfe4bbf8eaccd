/*
 * Describes one field data type: a display name, one of the TYPE_ codes and a length. All three
 * are set independently, and nothing checks that len fits the type.
 */
package cn.com.teltavio.core.model;

public class DataTypeModel {
	
	/**
	 * The codes are not contiguous. 7 to 9 are unused, 10 to 22 cover the remaining variants, and
	 * TYPE_DATETIME2 (14) is declared out of numeric order.
	 */
	public static final int TYPE_U8 = 0;
	public static final int TYPE_U16 = 1;
	public static final int TYPE_U32 = 2;
	public static final int TYPE_S8 = 3;
	public static final int TYPE_S16 = 4;
	public static final int TYPE_S32 = 5;
	public static final int TYPE_HEX = 6;
	public static final int TYPE_DATE = 10;
	public static final int TYPE_DATETIME = 11;
	public static final int TYPE_DATETIME2 = 14;
	public static final int TYPE_STRING = 12;
	public static final int TYPE_DATE2 = 13;
	public static final int TYPE_VERSION = 15;
	public static final int TYPE_U16R = 16;
	public static final int TYPE_DATETIME3 = 17;
	public static final int TYPE_U32R = 18;
	public static final int TYPE_STRING2= 19;
	public static final int TYPE_S16R= 20;
	public static final int TYPE_U24= 21;
	public static final int TYPE_S32R= 22;
	
	private String typeName;
	
	private int type;
	
	private int len;

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getLen() {
		return len;
	}

	public void setLen(int len) {
		this.len = len;
	}

}
