/*
 * Holds the working state of one export: rows cached per key as string arrays, a list of DataNode
 * entries, a per-key header marker map and a target file name. Callers fill the collections
 * through the getters, which hand out the live objects, and clear empties them for reuse.
 */
package cn.com.teltavio.core.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

public class ExportDataModel {
	
	private Map<String,List<String[]>> cache = new HashMap<String,List<String[]>>();
	private List<DataNode> nodes = new ArrayList<DataNode>();
	private Map<String,String> hasHeader = new HashMap<String,String>();
	private String filename;
	/**
	 * Unlike cache, this is a ConcurrentHashMap, so threads can add and look up per-key queues
	 * without outside locking.
	 */
	private Map<String,Queue<String[]>> cacheNew = new ConcurrentHashMap<String,Queue<String[]>>();
	
	
	public Map<String, Queue<String[]>> getCacheNew() {
		return cacheNew;
	}

	public Map<String, List<String[]>> getCache() {
		return cache;
	}

	public void setCache(Map<String, List<String[]>> cache) {
		this.cache = cache;
	}

	public List<DataNode> getNodes() {
		return nodes;
	}
	
	public void setNodes(List<DataNode> nodes) {
		this.nodes = nodes;
	}

	public Map<String, String> getHasHeader() {
		return hasHeader;
	}

	public void setHasHeader(Map<String, String> hasHeader) {
		this.hasHeader = hasHeader;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public void clear() {

		cache.clear();
		nodes.clear();
		hasHeader.clear();
		filename = null;
	}
}
