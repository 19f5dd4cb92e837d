package com.fenlazo.javabean;

/** The logged-in user, as login and the account screens fill it. */
public class LoginInfoBean {
	private Integer userid;
	private String phone;
	private String nickname;
	private String name;
	private String loginName;
	private String email;
	private String photo;
	private String password;

	/** The user's id as text: the userid login sets. */
	public String getId() { return userid == null ? null : String.valueOf(userid); }
	public Integer getUserid() { return userid; }
	public void setUserid(Integer userid) { this.userid = userid; }
	public String getPhone() { return phone; }
	public void setPhone(String phone) { this.phone = phone; }
	public void setNickname(String nickname) { this.nickname = nickname; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getLoginName() { return loginName; }
	public void setLoginName(String loginName) { this.loginName = loginName; }
	public String getEmail() { return email; }
	public void setEmail(String email) { this.email = email; }
	public String getPhoto() { return photo; }
	public void setPhoto(String photo) { this.photo = photo; }
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }
}
