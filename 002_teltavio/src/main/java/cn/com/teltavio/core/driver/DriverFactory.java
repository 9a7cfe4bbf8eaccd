/*
 * Hands out a Driver instance; how it is built is left to implementers.
 */
package cn.com.teltavio.core.driver;

/**
 * driver工厂
 *
 */
public interface DriverFactory {

    public Driver getDriver();

}
