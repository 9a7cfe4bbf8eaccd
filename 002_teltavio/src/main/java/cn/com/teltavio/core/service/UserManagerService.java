/*
 * User account operations: add, list, delete and modify users, and log in by name and password to
 * get a UserInfo back.
 */
package cn.com.teltavio.core.service;

import cn.com.teltavio.core.model.UserInfo;

import java.util.List;

public interface UserManagerService  {

	public UserInfo addUser(UserInfo user);

	public List<UserInfo> getAllUser();

	public void delUser(UserInfo user);

	public UserInfo login(String username, String pwd);
	public UserInfo modifyUser(UserInfo user);
}
