package com.fenlazo.javabean;

import android.content.SharedPreferences;

import org.json.JSONObject;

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
	public String getLoginName() { return loginName; }
	public String getEmail() { return email; }
	public void setEmail(String email) { this.email = email; }
	public String getPhoto() { return photo; }
	public void setPhoto(String photo) { this.photo = photo; }
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }

	/** Saves the profile of a login reply's obj (name, login name, e-mail, password, photo) in the user's settings and takes it. */
	public void saveProfile(JSONObject obj, SharedPreferences prefs) {
		SharedPreferences.Editor editor = prefs.edit();
		for (String key : new String[] {"name", "loginName", "email", "password", "photo"}) {
			editor.putString(key, obj.optString(key));
		}
		editor.commit();
		restoreProfile(prefs);
	}

	/** Takes the profile that the last login saved in the user's settings. */
	public void restoreProfile(SharedPreferences prefs) {
		name = prefs.getString("name", "");
		loginName = prefs.getString("loginName", "");
		email = prefs.getString("email", "");
		password = prefs.getString("password", "");
		photo = prefs.getString("photo", "");
	}
}
