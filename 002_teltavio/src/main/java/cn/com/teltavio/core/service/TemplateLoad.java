/*
 * An event-publishing contract for loading DataNode templates from files, with two template type
 * codes and one shared PARENT_NODE.
 */
package cn.com.teltavio.core.service;

import cn.com.teltavio.core.model.DataNode;

import java.util.List;

public interface TemplateLoad extends ModbusEventBus{
	public final int TEMPTYPE_REGISTER=1;
	public final int TEMPTYPE_PARAM=2;
	/**
	 * As an interface field, it is one DataNode built when the interface is initialized and shared
	 * by every implementer.
	 */
	public static final DataNode PARENT_NODE=new DataNode();
	
	public List<DataNode> loadTemplate(String filepath);
	public void reflashTemplate();
	public void initTemplate(String fileName);
	public List<DataNode> getTemplates();
	public void loadTemplate(String file,int templateType);
}
