/*
 * Collects string values for one export row beside a separate header list. isNull tracks whether
 * the value list is empty after each add, addAll, remove or clear, and setNull can override it
 * until the next such call.
 */
package cn.com.teltavio.core.model;

import java.util.ArrayList;
import java.util.List;

public class ExportDnModel {
	
	private List<String> cache = new ArrayList<String>();
	
	private boolean isNull = true;
	
	private List<String> headers = new ArrayList<String>();

	public List<String> getHeaders() {
		return headers;
	}

	public void setHeaders(List<String> headers) {
		this.headers = headers;
	}

	public boolean isNull() {
		return isNull;
	}

	public void setNull(boolean isNull) {
		this.isNull = isNull;
	}
	
	public void add(String value){
		
		if(null != value ){
			
			cache.add(value);
		}
		checkIsNUll();
	}
	
	public void addAll(List<TemplateModel> list){
		
		if(null!=list && list.size()>0){
		
			for(TemplateModel t :list){
				// A null retVal is stored as an empty string, so each list element adds exactly
				// one entry.
				cache.add(t.getRetVal() == null?"":t.getRetVal());
			}
		}
		checkIsNUll();
	}
	
	private void checkIsNUll(){
		
		if(cache.size() == 0){
			this.isNull = true;
		}else{
			this.isNull = false;
		}
	}
	
	public String remove(int index){
		
		String ret = null;
		// A negative index returns null and changes nothing; an index at or past size throws
		// IndexOutOfBoundsException from the list.
		if(index >= 0){
			ret = cache.remove(index);
		}
		checkIsNUll();
		return ret;
	}
	
	public void clear(){
		
		cache.clear();
		isNull = true;
	}
	
	public int size(){
		
		return cache.size();
	}

}
