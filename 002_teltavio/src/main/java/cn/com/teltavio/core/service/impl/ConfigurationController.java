/*
 * A process-wide singleton that holds the current ConfigModel. Both reflash and initConfiguration
 * replace it with a freshly built ConfigModel, so references fetched earlier keep pointing at the
 * old object.
 */
package cn.com.teltavio.core.service.impl;

import cn.com.teltavio.core.model.ConfigModel;
import cn.com.teltavio.core.service.Configuration;

public class ConfigurationController implements Configuration {
	private static final ConfigurationController instance=new ConfigurationController();
	private  ConfigModel config=new ConfigModel();
	private ConfigurationController() {}
	
	@Override
	public ConfigModel getConfiguration(){
		return config;
	}
	
	@Override
	public void initConfiguration(){
		config=new ConfigModel();
	}

	@Override
	public void reflash() {
		config=null;
		initConfiguration();
	}
	
	public static ConfigurationController getInstance(){
		return instance;
	}
}
