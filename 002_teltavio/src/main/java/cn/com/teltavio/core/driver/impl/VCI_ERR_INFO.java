package cn.com.teltavio.core.driver.impl;

import com.sun.jna.Structure;

/**
 * JNA maps fields to native memory in the FieldOrder below, not in declaration order, so that order
 * and the types must match the native struct.
 */
@Structure.FieldOrder({ "ErrCode", "Passive_ErrData", "ArLost_ErrData" })
public class VCI_ERR_INFO extends Structure
{

	public int ErrCode;
 
    public byte ArLost_ErrData;

    /**
     * Fixed length 3 is inlined in the layout.
     */
    public byte[] Passive_ErrData = new byte[3];
   
    public static class ByReference extends VCI_ERR_INFO implements Structure.ByReference {
    }

    public static class ByValue extends VCI_ERR_INFO implements Structure.ByValue {
    }
}
