/*
 * Maps a device number to a category name by fixed ranges; numbers outside them, including
 * negatives and 100 to 109, give null.
 */
package cn.com.teltavio.core.util;

public class DeviceTypeUtils {

    public static String getDeviceType(int deviceNum)
    {
        if(deviceNum >= 0 && deviceNum <= 79 )
            return "BMU";
        else if(deviceNum >= 80 && deviceNum <= 99 )
            return "BCMU";
        else if(deviceNum >= 110 && deviceNum <= 129 )
            return "BSMU";
        else if(deviceNum >= 130 && deviceNum <= 149)
            return "UCC";
        return null;
    }
}
