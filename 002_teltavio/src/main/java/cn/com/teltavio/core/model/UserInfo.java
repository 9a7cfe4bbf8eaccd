/*
 * A serializable user account record that holds an id, a role id, a user name, a password, a
 * remark and the int and String-array page fields. Equality and the hash code depend on the user
 * name alone, so two records with the same name count as one entry in hash-based collections.
 */
package cn.com.teltavio.core.model;

import java.io.Serializable;

public class UserInfo implements Serializable{

	private static final long serialVersionUID = -709337677771888817L;
	private int id;
	private int ownerModel;
	private int[] pages;
	private String[][] ownerPage;
	private int roleid;
	private String userName;
	private String password;
	private String remark;//用户说明
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getOwnerModel() {
		return ownerModel;
	}
	public void setOwnerModel(int ownerModel) {
		this.ownerModel = ownerModel;
	}
	
	public String[][] getOwnerPage() {
		return ownerPage;
	}
	public void setOwnerPage(String[][] ownerPage) {
		this.ownerPage = ownerPage;
	}
	public int getRoleid() {
		return roleid;
	}
	public void setRoleid(int roleid) {
		this.roleid = roleid;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public int[] getPages() {
		return pages;
	}
	public void setPages(int[] pages) {
		this.pages = pages;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	
	@Override
	public String toString(){
		// Builds one comma-separated line in the order roleid, ownerModel, userName, password, the
		// pages joined by "-", then the remark, with a null remark printed as empty. For example,
		// role 1, model 0, name "a", password "p", pages {3,5} and a null remark give
		// "1,0,a,p,3-5,".
		StringBuffer ret = new StringBuffer();
		ret.append(roleid+",");
		ret.append(ownerModel+",");
		ret.append(userName+",");
		ret.append(password+",");
		
		String page = "";
		for(int i=0;pages!=null && i<pages.length;i++){
			page+="-"+pages[i];
		}
		// substring(1) drops the leading "-". A null or empty pages array leaves the field empty.
		if(page.length()>0){
			ret.append(page.substring(1));
		}
		ret.append(","+(remark==null?"":remark));
		return ret.toString();
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj==null || !(obj instanceof UserInfo)){
			return false;
		}
		UserInfo info = (UserInfo) obj;
		// Two records whose names are both null are equal, and a null name never equals a non-null
		// one.
		if(userName==null){
			if(info.getUserName()==null){
				return true;
			}
			return false;
		}
		return userName.equals(info.getUserName());
	}
	
	@Override
	public int hashCode() {
		// from userName only, as equals compares it
		return userName==null ? 0 : userName.hashCode();
	}
}
