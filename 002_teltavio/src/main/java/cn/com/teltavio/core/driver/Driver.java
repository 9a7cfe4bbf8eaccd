/*
 * Declares a runnable hardware driver. It is given a configuration, a protocol and a controller,
 * is then connected, and is asked to write Modbus models or raw bytes, with receive and transmit
 * counters.
 */
package cn.com.teltavio.core.driver;

import cn.com.teltavio.core.exception.ModbusMointorException;
import cn.com.teltavio.core.model.DriverConfig;
import cn.com.teltavio.core.model.ModbusModel;
import cn.com.teltavio.core.service.ModbusDevice;
import cn.com.teltavio.protocol.Protocol;

/**
 * 硬件驱动接口定义
 *
 */
public interface Driver extends Runnable {

    // 状态常量 正式工作状态
    int WORK_STATE_NORMAL = 0;

    // 状态常量 刷固件状态
    int WORK_STATE_FIRMWARE = 1;

    // 状态常量 调试状态
    int WORK_STATE_DEBUG = 2;

    // 普通驱动方式
    byte NORMAL = 0;

    // 单次驱动方式
    byte ONCE = 1;

    // 初始化
    void init() throws ModbusMointorException;

    // 关闭
    void close() throws ModbusMointorException;

    // 连接
    boolean connect() throws ModbusMointorException;

    // 断开连接
    void disConnect() throws ModbusMointorException;

    // 设置设备参数
    void setConfig(DriverConfig config);

    /**
     * The CAN base class in this document uses the protocol to turn a model into frame bytes and a
     * send id.
     */
    void setProtocol(Protocol protocol);

    // 连接状态
    boolean isConnect();

    // 写
    ModbusModel write(ModbusModel modbusModel, int type) throws ModbusMointorException;

    /**
     * Form without a type code; AbsCanDriver implements this one and splits the data into CAN
     * frames.
     */
    ModbusModel write(ModbusModel modbusModel) throws ModbusMointorException;

    // 写
    byte[] write(byte[] need) throws ModbusMointorException;

    // 读取计数
    int getRxCount();

    // 写入计数
    int getTxCount();

    /**
     * Receives the controller that sent frames are reported to.
     */
    void setController(ModbusDevice contorller);

}
