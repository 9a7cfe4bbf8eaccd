/*
 * Gives default implementations of the Protocol methods so that a concrete protocol subclass
 * overrides only the ones it uses. Most defaults ignore their arguments and return a fixed null,
 * 0, -1, false, true or 2000. The only state is one ProtocolModel per instance, which
 * getProtocolModel hands out. A few defaults compute something: isReadEnd compares a position to a
 * length, addExcursionSlave adds an offset, arrayCopy skips two leading bytes, and the
 * four-argument getNodeWriteData passes on to the two-argument one.
 */
package cn.com.teltavio.protocol.impl;

import cn.com.teltavio.core.driver.impl.VCI_CAN_OBJ;
import cn.com.teltavio.core.model.DataNode;
import cn.com.teltavio.core.model.ModbusModel;
import cn.com.teltavio.core.model.ProtocolModel;
import cn.com.teltavio.core.model.TemplateModel;
import cn.com.teltavio.protocol.Protocol;

import java.util.List;

public abstract class ProtocolAbstract implements Protocol {
    /**
     * Package-private and created once per instance, so subclasses in this package and every
     * getProtocolModel caller work on this same object.
     */
    ProtocolModel ptoModel = new ProtocolModel();

    @Override
    public byte[] getSend(ModbusModel data) {
        // Callers get null here until a subclass overrides getSend, so they must expect a null
        // frame.
        return null;
    }

    @Override
    public VCI_CAN_OBJ.ByReference[] getCanSend(ModbusModel data) {
        return null;
    }

    @Override
    public ModbusModel SplitData(ModbusModel model, byte[] data) {
        return null;
    }

    @Override
    public int getReadLength(int pos, byte[] data) {
        return 0;
    }

    @Override
    public void parseCommend(List<DataNode> list) {

    }

    @Override
    public DataNode freshReturnData(int startAddr, byte[] data, List<TemplateModel> teModels) {
        return null;
    }

    @Override
    public int getTimeOut() {
        // The 2000 is fixed, and setTimeOut below discards its argument, so a subclass must
        // override both for a changed timeout to be read back.
        return 2000;
    }

    @Override
    public void setTimeOut(int timeOut) {

    }

    @Override
    public boolean canWriteSingle() {
        // False by default, so callers see single-item writes as unsupported unless a subclass
        // overrides this.
        return false;
    }

    @Override
    public List<ModbusModel> getNodeWriteData(DataNode node, int delaytime) {
        return null;
    }

    /**
     * start and indexNum are dropped, and delaytime is passed on to the two-argument overload.
     */
    @Override
    public List<ModbusModel> getNodeWriteData(DataNode node, int start, int indexNum, int delaytime) {
        return getNodeWriteData(node, delaytime);
    }

    @Override
    public List<ModbusModel> getModbusCmd(List<TemplateModel> teModels) {
        return null;
    }

    @Override
    public DataNode freshReturnData(ModbusModel reModel, List<TemplateModel> teModel) {
        return null;
    }

    @Override
    public byte[] getButtonSend(ModbusModel data) {
        return null;
    }

    @Override
    public boolean isReadData(byte[] currentData, byte[] buffer) {
        return false;
    }

    @Override
    public byte[] getFrameData(int pos, byte[] buffer) {
        return null;
    }

    @Override
    public void setSlave(int slave) {

    }

    @Override
    public String freshReturnData(ModbusModel reModel, TemplateModel tm) {
        return null;
    }

    @Override
    public int getReviceId(int sendId) {
        return 0;
    }

    @Override
    public int getsendId(ModbusModel model) {
        return 0;
    }

    @Override
    public VCI_CAN_OBJ.ByReference getConfirmRetData(VCI_CAN_OBJ.ByReference data) {
        return null;
    }

    @Override
    public boolean beforeWrite() {
        // The before/after read and write hooks in this class do no work and return true; the
        // matching get...Work methods return 0.
        return true;
    }

    @Override
    public boolean beforeWriteAll() {
        return true;
    }

    @Override
    public int getWriteWork() {
        return 0;
    }

    @Override
    public int getWriteAllWork() {
        return 0;
    }

    @Override
    public boolean afterWrite() {
        return true;
    }

    @Override
    public boolean isReadEnd(int len, int pos, byte[] data) {
        // Only pos and len are compared and data is not read; len 10 with pos 10 or more gives
        // true, and pos 9 gives false.
        if (pos >= len) return true;
        return false;
    }

    @Override
    public boolean afterWriteAll() {
        return true;
    }

    @Override
    public boolean beforeRead() {
        return true;
    }

    @Override
    public boolean beforeReadAll() {
        return true;
    }

    @Override
    public boolean afterRead() {
        return true;
    }

    @Override
    public boolean afterReadAll() {
        return true;
    }

    @Override
    public int getReadWork() {
        return 0;
    }

    @Override
    public int getReadAllWork() {
        return 0;
    }

    /**
     * Copies length - 2 bytes from srcBuffer[2] into desBuffer at offset desPos and returns that
     * count. For example, length 10 and desPos 4 move srcBuffer[2..9] into desBuffer[4..11] and
     * return 8. A length below 2 gives a negative count, which System.arraycopy rejects with an
     * exception.
     */
    @Override
    public int arrayCopy(byte[] srcBuffer, byte[] desBuffer, int desPos, int length) {
        // copies everything after the first two bytes of the source
        System.arraycopy(srcBuffer, 2, desBuffer, desPos, length - 2);
        return length - 2;
    }

    @Override
    public int addExcursionSlave(int slave, int pos) {
        // Plain int addition with no range check, so slave 1 at pos 3 gives 4, and a sum above
        // Integer.MAX_VALUE wraps to a negative number.
        return slave + pos;
    }

    @Override
    public ModbusModel isUseful(int id, byte[] datas, int length) {
        return null;
    }

    @Override
    public int getStartSubIndex(byte[] datas) {
        // Returns -1 for any input, including a null or empty array, since datas is never read.
        return -1;
    }

    @Override
    public boolean reconnect() {
        return true;
    }

    @Override
    public ModbusModel getBreathing() {
        return null;
    }

    @Override
    public ModbusModel getTiming() {
        return null;
    }

    @Override
    public ModbusModel getTiming(Long time) {
        return null;
    }

    @Override
    public VCI_CAN_OBJ.ByReference getSendCanData(ModbusModel data) {
        return null;
    }

    @Override
    public ModbusModel getHandshake() {
        return null;
    }

    @Override
    public String isHandshake(ModbusModel reModel) {
        return null;
    }

    @Override
    public int seekFrameStart(byte[] currentCmd, byte[] buf, int pos) {
        // Returns 0 whatever the command, buffer or position.
        return 0;
    }

    @Override
    public ProtocolModel getProtocolModel() {
        // Returns the same instance on each call, so changes made through it are kept on this
        // protocol object.
        return ptoModel;
    }

    /**
     * Not part of the overridden set; it returns null here and is available to subclasses to
     * override.
     */
    public ModbusModel getStayBootModel() {
        return null;
    }

}
