/*
 * Checks that a row's raw value is shown by its display type and range, and that shown text turns
 * back into the raw value to write.
 */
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

		// With range 0.1, raw 123 is shown as 12.3, and 12.3 goes back to 123.
		assertEquals("12.3", DisplayUtil.getDisplayValue(row, "123"));
		assertEquals("123", DisplayUtil.getDisplayWriteValue("12.3", row));
	}

	@Test
	void u32AboveIntWrittenBackFromEachDisplay() {
		TemplateModel row = new TemplateModel();
		row.setType("U32");
		// Each pair holds a display type and how 4294967294, a value above int range, is shown in
		// it; both converters must give the same decimal back.
		String[][] shown = { { "16", "FFFFFFFE" }, { "2", "11111111111111111111111111111110" }, { "10", "4294967294" } };
		for (String[] s : shown) {
			row.setDisplayType(s[0]);
			assertEquals("4294967294", DisplayUtil.getDisplayWriteValue(s[1], row));
			assertEquals("4294967294", new Displayer().getDisplayWriteValue(s[1], row));
		}
	}
}
