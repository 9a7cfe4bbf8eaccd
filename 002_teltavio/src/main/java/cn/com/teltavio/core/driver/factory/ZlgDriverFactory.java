/*
 * Turns the stored DriverConfig into a CanDriver for the configured device type, device index and
 * channel. It first fills the native init structure with the acceptance code and mask, the timing
 * bytes, the mode, the filter and the reserved value. getDriver gives null when no config has been
 * set.
 */
package cn.com.teltavio.core.driver.factory;

import cn.com.teltavio.core.driver.CanDriverFactory;
import cn.com.teltavio.core.driver.CanDriverInterface;
import cn.com.teltavio.core.driver.impl.CanDriver;
import cn.com.teltavio.core.driver.impl.VCI_INIT_CONFIG;
import cn.com.teltavio.core.model.DriverConfig;

/**
 * driver工厂
 *
 */
public class ZlgDriverFactory implements CanDriverFactory<DriverConfig> {

    private DriverConfig driverConfig = null;

    @Override
    public CanDriverInterface getDriver() {
        if (driverConfig != null) {
            VCI_INIT_CONFIG.ByReference configCan = new VCI_INIT_CONFIG.ByReference();
            configCan.AccCode = driverConfig.getAccCode();
            configCan.AccMask = driverConfig.getAccMask();
            configCan.Timing0 = (byte) (driverConfig.getTiming0() & 0xFF);
            configCan.Timing1 = (byte) (driverConfig.getTiming1() & 0xFF);
            configCan.Mode = (byte) (driverConfig.getMode() & 0xFF);
            configCan.Filter = (byte) (driverConfig.getFilter() & 0xFF);
            configCan.Reserved = driverConfig.getReserved();

            // Both queue arguments are passed as null, and the CanDriver constructor does not
            // store them. The reserved value goes both into the init structure and to the driver
            // itself.
            return new CanDriver(driverConfig.getDevType(), driverConfig.getDevIndex(), driverConfig.getCanIndex(), driverConfig.getReserved(), configCan, null, null);
        }
        return null;
    }

    @Override
    public void setDriverConfig(DriverConfig driverConfig) {
        this.driverConfig = driverConfig;
    }
}
