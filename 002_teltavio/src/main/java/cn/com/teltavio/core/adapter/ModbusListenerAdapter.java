/*
 * Gives empty bodies for the four listener callbacks, so a subclass overrides only the events it
 * cares about.
 */
package cn.com.teltavio.core.adapter;

import cn.com.teltavio.core.model.ModbusEvent;
import cn.com.teltavio.core.service.ModbusEventListener;

public class ModbusListenerAdapter implements ModbusEventListener {

    @Override
    public void onChange(ModbusEvent event) {

    }

    @Override
    public void postRevice(ModbusEvent event) {

    }

    @Override
    public void postSend(ModbusEvent event) {

    }

    @Override
    public void deviceChange(ModbusEvent event) {

    }
}
