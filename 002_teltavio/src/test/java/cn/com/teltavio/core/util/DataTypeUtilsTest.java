package cn.com.teltavio.core.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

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
}
