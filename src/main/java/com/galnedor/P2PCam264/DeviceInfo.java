package com.galnedor.P2PCam264;

/**
 * One camera as the user added it on the device tab; Status holds the last connection state shown.
 */
public class DeviceInfo {
	public String UUID;
	public String NickName;
	public String UID;
	public String View_Account;
	public String View_Password;
	public String Status;
	public int ChannelIndex;

	public DeviceInfo(String uuid, String nickName, String uid, String viewAccount, String viewPassword, String status, int channelIndex) {
		UUID = uuid;
		NickName = nickName;
		UID = uid;
		View_Account = viewAccount;
		View_Password = viewPassword;
		Status = status;
		ChannelIndex = channelIndex;
	}
}
