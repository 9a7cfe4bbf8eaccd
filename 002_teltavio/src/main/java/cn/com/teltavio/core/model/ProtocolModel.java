/*
 * Holds one int setting, checkCurrentDelay, which is 500 unless the int constructor or the setter
 * supplies another value.
 */
package cn.com.teltavio.core.model;

public class ProtocolModel {
	
	private int checkCurrentDelay = 500;
	
	public ProtocolModel(){
		
	}
	
	public ProtocolModel(int checkCurrentDelay){
		
		this.checkCurrentDelay = checkCurrentDelay;
	}

	public int getCheckCurrentDelay() {
		return checkCurrentDelay;
	}

	public void setCheckCurrentDelay(int checkCurrentDelay) {
		this.checkCurrentDelay = checkCurrentDelay;
	}

}
