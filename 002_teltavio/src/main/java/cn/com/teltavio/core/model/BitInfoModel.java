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

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public TemplateModel getVal() {
		return val;
	}

	public void setVal(TemplateModel val) {
		this.val = val;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}
}
