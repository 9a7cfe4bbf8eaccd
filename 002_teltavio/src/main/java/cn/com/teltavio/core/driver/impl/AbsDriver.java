/*
 * Gives default bodies for every Driver method. run, init, close, disConnect and the setters do
 * nothing, connect and isConnect return false, the three write methods return null, and both
 * counters return 0. Subclasses override only what they use.
 */
package cn.com.teltavio.core.driver.impl;

import cn.com.teltavio.core.driver.Driver;
import cn.com.teltavio.core.exception.ModbusMointorException;
import cn.com.teltavio.core.model.DriverConfig;
import cn.com.teltavio.core.model.ModbusModel;
import cn.com.teltavio.core.service.ModbusDevice;
import cn.com.teltavio.protocol.Protocol;

public abstract class AbsDriver implements Driver {

    @Override
    public void run() {

    }

    @Override
    public void init() throws ModbusMointorException {

    }

    @Override
    public void close() throws ModbusMointorException {

    }

    @Override
    public boolean connect() throws ModbusMointorException {

        return false;
    }

    @Override
    public void disConnect() throws ModbusMointorException {

    }

    @Override
    public void setConfig(DriverConfig config) {

    }

    @Override
    public void setProtocol(Protocol protocol) {

    }

    @Override
    public boolean isConnect() {

        return false;
    }

    /**
     * Returns null here; AbsCanDriver does not override this typed form.
     */
    @Override
    public ModbusModel write(ModbusModel modbusModel, int type) throws ModbusMointorException {
        return null;
    }

    @Override
    public ModbusModel write(ModbusModel modbusModel) throws ModbusMointorException {
        return null;
    }

    @Override
    public byte[] write(byte[] need) throws ModbusMointorException {
        return null;
    }

    @Override
    public int getRxCount() {

        return 0;
    }

    @Override
    public int getTxCount() {

        return 0;
    }

    /**
     * Does nothing with the controller it is given.
     */
    @Override
    public void setController(ModbusDevice contorller) {
    }
}
