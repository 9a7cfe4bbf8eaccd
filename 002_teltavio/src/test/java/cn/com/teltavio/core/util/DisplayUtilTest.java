package cn.com.teltavio.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import cn.com.teltavio.core.model.TemplateModel;

/** A row's value shown by its range and turned back into the raw value to write. */
class DisplayUtilTest {

	@Test
	void u16WithRangeShownScaledAndWrittenRaw() {
		TemplateModel row = new TemplateModel();
		row.setType("U16");
		row.setDisplayType("10");
		row.setRange("0.1");

		assertEquals("12.3", DisplayUtil.getDisplayValue(row, "123"));
		assertEquals("123", DisplayUtil.getDisplayWriteValue("12.3", row));
	}
}
