/*
 * A contract for getting, rebuilding and first building the shared ConfigModel.
 */
package cn.com.teltavio.core.service;

import cn.com.teltavio.core.model.ConfigModel;

public interface Configuration {
	ConfigModel getConfiguration();
	void reflash();
	void initConfiguration();
}
