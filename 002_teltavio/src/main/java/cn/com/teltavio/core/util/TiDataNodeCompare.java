/*
 * Orders DataNode objects by the numeric index of each node's model.
 */
package cn.com.teltavio.core.util;

import cn.com.teltavio.core.model.DataNode;
import cn.com.teltavio.core.model.TemplateModel;

import java.util.Comparator;

/**
 * DataNode的模板ID比较器
 *
 */
public class TiDataNodeCompare implements Comparator<DataNode>
{

	@Override
	public int compare(DataNode d1, DataNode d2)
	{
		try
		{
			TemplateModel o1 = d1.getModel();
			TemplateModel o2 = d2.getModel();

			int id1 = -1;
			int id2 = -1;

			// Subindex is not used. A non-numeric or null index throws, and the pair then compares
			// as equal.
			id1 = Integer.parseInt(o1.getIndex());
			id2 = Integer.parseInt(o2.getIndex());

			if (id1 - id2 < 0)
			{
				return -1;
			}
			else if (id1 - id2 != 0)
			{
				return 1;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return 0;
	}
}
