/*
 * Holds one column name, which is set only in the constructor.
 */
package cn.com.teltavio.core.model;

/**
 * 导出表头
 */
public class TableHeader {

	private String name;

	public TableHeader(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
