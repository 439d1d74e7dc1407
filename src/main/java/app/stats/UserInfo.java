/*
 * Holds a user's fields and copies them into the model UserInfo through toUser(), passing the int
 * and boolean fields for VIP level, VIP flag, gender and new-user flag as strings; for example
 * gender 1 becomes "1" and isVIP true becomes "true".
 */
package app.stats;

import com.google.gson.annotations.SerializedName;
import com.pelverix.model.UserInfo2;

import java.io.Serializable;

public class UserInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	private String name;

	private String pwd;

	private String timeNow;

	private String tel;

	private String icon;

	private String intro;

	/**
	 * With Gson the VIP flag is read from either the "isVIP" or "isvip" key and written back as
	 * "isVIP".
	 */
	@SerializedName(alternate = "isvip", value = "isVIP")
	private boolean isVIP;

	private int gender;

	private boolean isNewUser;

	private String newUserExpireTime;

	private int goldNum;

	private String roleId;

	private int vIPLevelId;

	private boolean isInstantMessageUser;

	private String userType;

	private String createdDate;

	private boolean isRecharge;

	public com.pelverix.model.UserInfo toUser() {
		com.pelverix.model.UserInfo user = new com.pelverix.model.UserInfo();

		user.setUserID(id);
		user.setNickName(name);
		user.setUserIconURL(icon);
		user.setUserRoleID(roleId);
		user.setTimeNow(timeNow);
		user.setTel(tel);
		user.setLgaxy(pwd);
		user.setUserIntro(intro);
		user.setAndroidGoldNum(goldNum);
		user.setUserlevelname(vIPLevelId + "");
		user.setIsSubscriber(isVIP + "");
		user.setGender(gender + "");
		user.setFirstName(isNewUser + "");
		user.setEmailAddress(newUserExpireTime);
		user.setInstantMessageUser(isInstantMessageUser);
		user.setUserType(userType);
		user.setCreatedDate(createdDate);
		user.setRecharge(isRecharge);

		return user;
	}

}
