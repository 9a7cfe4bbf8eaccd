/*
 * Builds a CAN driver after it has been given a configuration of type T.
 */
package cn.com.teltavio.core.driver;

/**
 * driver工厂
 *
 */
public interface CanDriverFactory<T> {

    CanDriverInterface getDriver();

    void setDriverConfig(T driverConfig);

}
