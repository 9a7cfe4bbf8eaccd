/*
 * Serializable bit record that has only setters. val points to the TemplateModel row holding the
 * bit, so serializing a BitInfoModel also serializes that row.
 */
package cn.com.teltavio.core.model;

import java.io.Serializable;

/**
 * 故障位信息：寄存器中的位序号、名称、所属寄存器行及标志
 */
public class BitInfoModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private int index;

	private String name;

	private TemplateModel val;

	private int flag;

	public void setIndex(int index) {
		this.index = index;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setVal(TemplateModel val) {
		this.val = val;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}
}
