/*
 * Builds a PCanDriver from the stored DriverConfig by copying its acceptance code and mask, timing
 * bytes, mode, filter and reserved value into a native init structure. getDriver returns null
 * until setDriverConfig has been called with a non-null config.
 */
package cn.com.teltavio.core.driver.factory;

import cn.com.teltavio.core.driver.CanDriverFactory;
import cn.com.teltavio.core.driver.CanDriverInterface;
import cn.com.teltavio.core.driver.impl.PCanDriver;
import cn.com.teltavio.core.driver.impl.VCI_INIT_CONFIG;
import cn.com.teltavio.core.model.DriverConfig;

public class PeakDriverFactory implements CanDriverFactory<DriverConfig> {

    private DriverConfig driverConfig = null;

    @Override
    public CanDriverInterface getDriver() {
        if (driverConfig != null) {
            VCI_INIT_CONFIG.ByReference configCan = new VCI_INIT_CONFIG.ByReference();
            configCan.AccCode = driverConfig.getAccCode();
            configCan.AccMask = driverConfig.getAccMask();
            // Masking with 0xFF keeps only the low byte of each int setting before it is narrowed,
            // so 0x11C becomes 0x1C.
            configCan.Timing0 = (byte) (driverConfig.getTiming0() & 0xFF);
            configCan.Timing1 = (byte) (driverConfig.getTiming1() & 0xFF);
            configCan.Mode = (byte) (driverConfig.getMode() & 0xFF);
            configCan.Filter = (byte) (driverConfig.getFilter() & 0xFF);
            configCan.Reserved = driverConfig.getReserved();

            // Unlike the ZLG factory, no CAN channel index is passed here.
            return new PCanDriver(driverConfig.getDevType(), driverConfig.getDevIndex(), configCan);
        }
        return null;
    }

    @Override
    public void setDriverConfig(DriverConfig driverConfig) {
        this.driverConfig = driverConfig;
    }
}
