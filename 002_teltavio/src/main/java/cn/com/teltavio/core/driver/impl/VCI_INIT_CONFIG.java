package cn.com.teltavio.core.driver.impl;

import com.sun.jna.Structure;

/**
 * JNA lays fields out in the FieldOrder below, so reordering it or retyping any field changes the
 * native layout.
 */
@Structure.FieldOrder({ "AccCode", "AccMask", "Reserved", "Filter", "Timing0", "Timing1", "Mode", "PortName", "DevType",
		"DevIndex", "CANIndex" })
public class VCI_INIT_CONFIG extends Structure
{
 
    public int AccCode;
     
    public int AccMask;
   
    public int Reserved;
    
    public byte Filter;

    /**
     * @description 波特率（CAN）
     */
    public byte Timing0;

     
    public byte Timing1;

    
    public byte Mode;
 
    /**
     * JNA maps a String field to a pointer to a C string, not inline characters.
     */
    public String PortName;
    
    public int DevType;
    public int DevIndex;
    public int CANIndex;

    public static class ByReference extends VCI_INIT_CONFIG implements Structure.ByReference {
    }

    public static class ByValue extends VCI_INIT_CONFIG implements Structure.ByValue 
    {
    }
}
