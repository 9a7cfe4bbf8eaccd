/*
 * Returns the serial port names that a new ComDriver lists, as a String array.
 */
package cn.com.teltavio.core.util;

import cn.com.teltavio.core.driver.impl.ComDriver;

public class DriverUtil {
    public static String[] getComProts() {
        ComDriver driver = new ComDriver();
        return driver.listPort().toArray(new String[]{});
    }

}
