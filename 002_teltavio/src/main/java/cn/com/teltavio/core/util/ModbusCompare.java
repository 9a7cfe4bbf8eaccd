/*
 * Orders TemplateModel rows by address, read as a decimal integer, ascending; if either address
 * fails to parse, the trace is printed and the two count as equal.
 */
package cn.com.teltavio.core.util;

import cn.com.teltavio.core.model.TemplateModel;

import java.util.Comparator;

public class ModbusCompare implements Comparator<TemplateModel> {

	@Override
	public int compare(TemplateModel o1, TemplateModel o2) {
		try
		{
			int addr1 = Integer.parseInt(o1.getAddr());
			int addr2 = Integer.parseInt(o2.getAddr());

			if((addr1-addr2)<0)
			{
				return -1;
			}
			else if ((addr1-addr2)==0)
			{
				return 0;
			}
			else
			{
				return 1;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			
		}
		
		return 0;
	}

}
