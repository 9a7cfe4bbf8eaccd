/*
 * Orders TemplateModel objects by numeric index and then subindex, for sorting template commands.
 */
package cn.com.teltavio.core.util;

import cn.com.teltavio.core.model.TemplateModel;

import java.util.Comparator;

/**
 * Index和SubIndex的比较器
 *
 */
public class TiCommandCompare implements Comparator<TemplateModel>
{

	@Override
	public int compare(TemplateModel o1, TemplateModel o2)
	{
		try
		{
			int subIndex1 = 0;
			int index1 = 0;
			int index2 = 0;
			int subIndex2 = 0;
			subIndex1 = parseInt(o1.getSubIndex());
			index1 = parseInt(o1.getIndex());
			index2 = parseInt(o2.getIndex());
			subIndex2 = parseInt(o2.getSubIndex());

			// Builds a composite key: index 3 with subindex 2 gives 30002, which sorts after index
			// 2 with subindex 15 (20015).
			int id1 = index1 * 10000 + subIndex1;
			int id2 = index2 * 10000 + subIndex2;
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
			System.out.println(" o1.getvarname  = " + o1.getVarName() + " , o1.getvarname = " + o1.getVarName());
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Null or non-numeric text counts as 0.
	 */
	private int parseInt(String str)
	{
		int ret = 0;
		try
		{
			ret = Integer.parseInt(str);
		}
		catch (Exception e)
		{
			ret = 0;
		}
		return ret;
	}
}
