/*
 * Node of a template tree. Each node has a type (sheet, group or row), a name, a parent link and
 * child list, the selected data and button rows, Modbus commands, and a CommandProperties holding
 * its polling schedule. Parent and child links are set separately, so a caller building a tree
 * must set both sides. Equality and hashing use only the name and node type.
 */
package cn.com.teltavio.core.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DataNode implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * 树类型 -- sheet
	 */
	public static final int NODETYPE_SHEET = 1;
	
	/**
	 * 树类型 -- group
	 */
	public static final int NODETYPE_GROUP = 2;
	
	/**
	 * 树类型 -- row
	 */
	public static final int NODETYPE_ROW = 3;
	
	/**
	 * index
	 */
	private int index;

	private int id;
	
	/**
	 * 标题
	 */
	private String name;
	
	/**
	 * 父节点
	 */
	private DataNode parent;

	private boolean canWrite = false;

	/**
	 * 子节点
	 */
	private List<DataNode> sub = new ArrayList<DataNode>();

	/**
	 * 所有选中行
	 */
	private List<TemplateModel> allRow = new ArrayList<TemplateModel>();
	
	/**
	 * 所有选中按钮行
	 */
	private List<TemplateButtonModel> allRowButton = new ArrayList<TemplateButtonModel>();
	
	/**
	 * The NODETYPE_ constants are 1, 2 and 3. setNodeType accepts any int, and the field starts at
	 * 0.
	 */
	private int nodeType;

	/**
	 * 标题行信息，如：Number、ReportName
	 */
	private String[] header;
	/**
	 * 数据行
	 */
	private TemplateModel model;
	
	/**
	 * 按钮行
	 */
	private TemplateButtonModel model2;
	
	private List<ModbusModel> modbusCmds = new ArrayList<ModbusModel>();	
	
	/**
	 * The field has the same name as its class, so inside this class the bare name
	 * CommandProperties refers to this field and not to the type.
	 */
	private CommandProperties CommandProperties = new CommandProperties();

	/**
	 * Points the new CommandProperties back at this node, so getCommandProperties().getNode()
	 * returns this node from construction onward.
	 */
	public DataNode() {
		CommandProperties.setNode(this);
	}
	
	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public DataNode getParent() {
		return parent;
	}

	public void setParent(DataNode parent) {
		this.parent = parent;
	}

	public List<DataNode> getSub() {
		return sub;
	}

	public void setSub(List<DataNode> sub) {
		this.sub = sub;
	}

	public TemplateModel getModel() {
		return model;
	}

	public void setModel(TemplateModel model) {
		this.model = model;
	}
	
	public TemplateButtonModel getButtonModel() {
		return model2;
	}

	public void setButtonModel(TemplateButtonModel buttonModel) {
		this.model2 = buttonModel;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String[] getHeader() {
		return header;
	}

	public void setHeader(String[] header) {
		this.header = header;
	}

	public int getNodeType() {
		return nodeType;
	}

	public void setNodeType(int nodeType) {
		this.nodeType = nodeType;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

    public List<TemplateModel> getAllRow() {
        return allRow;
    }

    public void setAllRow(List<TemplateModel> allRow) {
        this.allRow = allRow;
    }
    
    public List<TemplateButtonModel> getAllRowButton() {
		return allRowButton;
	}

	public void setAllRowButton(List<TemplateButtonModel> allRowButton) {
		this.allRowButton = allRowButton;
	}

	public List<ModbusModel> getModbusCmds() {
		return modbusCmds;
	}

	public void setModbusCmds(List<ModbusModel> modbusCmds) {
		this.modbusCmds = modbusCmds;
	}

	public CommandProperties getCommandProperties() {
		return CommandProperties;
	}

	/**
	 * Stores the given object unchanged, and its node link is not reset to this node.
	 */
	public void setCommandProperties(CommandProperties commandProperties) {
		CommandProperties = commandProperties;
	}
	public boolean isCanWrite() {
		return canWrite;
	}

	public void setCanWrite(boolean canWrite) {
		this.canWrite = canWrite;
	}
	/**
	 * Compares only name and nodeType, so two nodes named "A" with type 3 are equal even if their
	 * ids, parents or children differ.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean ret = false;
		if(obj == null) {
			return false;
		}
		if(obj instanceof DataNode) {
			DataNode node = (DataNode)obj;
			if(node.getName() != null) {
				ret = node.getName().equals(getName()) && node.getNodeType() == this.getNodeType();
			}else {
				// Reached when the other name is null; == is then true only if this name is also
				// null, so a null name never equals a non-null one.
				ret = getName() == node.getName() && node.getNodeType() == this.getNodeType();
			}
		}
		return ret;
	}

	/**
	 * From name and nodeType, as equals compares them.
	 */
	@Override
	public int hashCode() {
		// Both name and nodeType can change, so changing either while the node is a key in a
		// HashSet or HashMap leaves it filed under its old hash.
		return (getName() == null ? 0 : getName().hashCode()) * 31 + getNodeType();
	}

	
}
