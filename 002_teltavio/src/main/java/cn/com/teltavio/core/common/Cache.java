/*
 * Holds one shared set of process-wide collections: a two-level map of data nodes keyed by
 * strings, a flat map of data nodes, a list of data nodes, and a map from a device type name to
 * its list of device trees. The constructor seeds the device map with one BSMU entry and one BCMU
 * entry, each with a single sub-device. Callers get the live collections from the getters and
 * change them in place.
 */
package cn.com.teltavio.core.common;

import cn.com.teltavio.core.model.DataNode;
import cn.com.teltavio.core.model.Device;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 缓存对象，存储变量节点
 *
 */
public class Cache {

    /**
     * Public and non-final, and the constructor is also public, so other instances can exist
     * beside this one.
     */
    public static Cache cache = new Cache();


    public final static Cache getInstance() {

        return cache;
    }

    public Cache() {

        init();
    }

    /**
     * Runs from the constructor; deviceMaps is already set here because field initializers run
     * before the constructor body, even though the field is declared further down.
     */
    private void init() {
        List<Device> allBsmu = new ArrayList<Device>();
        Device bsmu0 = new Device(111, "BSMU");
        Device bsmu0_bcmu = new Device(0x50, "BCMU");
        bsmu0.getSubDevices().add(bsmu0_bcmu);
        allBsmu.add(bsmu0);
        List<Device> allBcmu = new ArrayList<Device>();
        Device bcmu0 = new Device(0x64, "BCMU");
        Device bcmu0_bmu = new Device(0x00, "BMU");
        bcmu0.getSubDevices().add(bcmu0_bmu);
        allBcmu.add(bcmu0);
        deviceMaps.put("BSMU", allBsmu);
        deviceMaps.put("BCMU", allBcmu);
    }

    // 一级缓存
    private Map<String, Map<String, DataNode>> otherRegisterMap = new ConcurrentHashMap<>();

    // 二级缓存
    private Map<String, DataNode> exportDataNode = new ConcurrentHashMap<>();

    /**
     * A plain ArrayList, unlike the two concurrent maps, so concurrent access to it needs outside
     * locking.
     */
    private List<DataNode> listDataNode = new ArrayList<DataNode>();

    // 设备对象
    private Map<String, List<Device>> deviceMaps = new HashMap<>();

    public Map<String, DataNode> getExportDataNode() {

        return exportDataNode;
    }

    public Map<String, Map<String, DataNode>> getOtherRegisterMap() {

        return otherRegisterMap;
    }

    /**
     * Replaces the reference only; a caller that fetched the old map earlier still holds the old
     * one.
     */
    public void setOtherRegisterMap(Map<String, Map<String, DataNode>> otherRegisterMap) {

        this.otherRegisterMap = otherRegisterMap;
    }

    public List<DataNode> getListDataNode() {
        return listDataNode;
    }

    public Map<String, List<Device>> getDeviceMaps() {
        return deviceMaps;
    }
}
