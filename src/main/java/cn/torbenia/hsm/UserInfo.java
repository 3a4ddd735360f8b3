/*
 * Holds one user record (name, phone and ID number) as mutable string fields that start out null
 * and are read and set through getters and setters.
 */
package cn.torbenia.hsm;

/**
 * 批量加解密的用户记录: 姓名、电话、证件号
 */
public class UserInfo {

	private String name;

	private String phone;

	private String id;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
