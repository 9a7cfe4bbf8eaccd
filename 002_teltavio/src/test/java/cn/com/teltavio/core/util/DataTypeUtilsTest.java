package cn.com.teltavio.core.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import cn.com.teltavio.core.model.DataTypeModel;

/** A datetime3 value: year low byte first, month, day, hour, minute, seconds in ms low byte first. */
class DataTypeUtilsTest {

	@Test
	void datetime3TextToBytesAndBack() {
		DataTypeModel type = DataTypeUtils.getDataType("datetime3");
		byte[] bytes = DataTypeUtils.getTypeData("2021-03-05 14:07:09", type);

		assertArrayEquals(new byte[] { (byte) 0xE5, 0x07, 3, 5, 14, 7, 0x28, 0x23 }, bytes);
		assertEquals("2021-03-05 14:07:09", DataTypeUtils.getTypeDatas(type, bytes));
	}

	/** The U16 pattern takes decimal values; a U32 above 2^31 is written high byte first; text that is no number throws. */
	@Test
	void writeValuesCheckedAndEncoded() {
		assertTrue("65535".matches(DataTypeUtilsForBig.getTypeRegex(DataTypeUtilsForBig.getDataType("U16"))));
		assertTrue("7".matches(DataTypeUtils.getTypeRegex(DataTypeUtils.getDataType("U16"))));
		assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFE },
				DataTypeUtilsForBig.getTypeData("4294967294", DataTypeUtilsForBig.getDataType("U32")));
		assertThrows(NumberFormatException.class, () -> DataTypeUtilsForBig.getTypeData("1x", DataTypeUtilsForBig.getDataType("U16")));
		assertThrows(NumberFormatException.class, () -> DataTypeUtils.getTypeData("1x", DataTypeUtils.getDataType("U16")));
	}
}
