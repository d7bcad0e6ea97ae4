package com.lanmeren.trinity.license2.core;

/**
 * Every check call replaces the text that getErrorMessage returns, so read it straight after the
 * failing call.
 */
public interface ILicense {
	/**
	 * 获取License Machine ID<br>
	 * @return Machine ID 字符串
	 */
	public String getMachineId();
	/**
	 * 检查License<br>
	 * @param uid 用户授权信息
	 * @param expire 到期日期
	 * @return true: 检查License通过; false: 检查License不通过<br>
	 *         License不通过时可以通过ILicense.getErrorMessage()<br>。
	 */
	public boolean checkLicense(final String uid, final String expire);
	/**
	 * 检查Multi-Cast License<br>
	 * @param uid 用户授权信息
	 * @param expire 到期日期
	 * @return true: 检查License通过; false: 检查License不通过<br>
	 *         License不通过时可以通过ILicense.getErrorMessage()<br>。
	 */
	public boolean checkLicenseMulticast(final String uid, final String expire);
	/**
	 * 检查License<br>
	 * 该接口只检查用户授权信息
	 * @param uid 用户授权信息
	 * @return true: 检查License通过; false: 检查License不通过<br>
	 *         License不通过时可以通过ILicense.getErrorMessage()<br>。
	 */
	public boolean checkLicenseUid(final String uid);
	/**
	 * 检查License<br>
	 * 该接口只检查传入的License - MID, UID, MulticastIP<br>
	 * @param uid 用户授权信息
	 * @param mid License机器ID
	 * @param mcip 多播IP地址列表
	 * @return true: 检查License通过; false: 检查License不通过<br>
	 *         License不通过时可以通过ILicense.getErrorMessage()<br>。
	 */
	public boolean checkLicenseUid(final String uid, final String mid, final String mcip);
	/**
	 * 检查License<br>
	 * 该接口只检查到期日期
	 * @param expire 到期日期
	 * @return true: 检查License通过; false: 检查License不通过<br>
	 *         License不通过时可以通过ILicense.getErrorMessage()<br>。
	 */
	public boolean checkLicenseExpire(final String expire);
	
	/***
	 * License是否过期
	 * @return true: License过期 false: License生效
	 */
	public boolean isLicenseExpire();
	
	/**
	 * These getters each take the user license string as input; an implementation instance holds
	 * no license of its own.
	 */
	public String getLicenseMid(final String uid);
	public String getLicenseUid(final String uid);
	public String getLicenseIPList(final String uid);
	public String getLicenseExpire(final String uid);
	
	public String getLicenseType(final String uid);

	/**
	 * 获取校验失败原因<br>
	 * @return 返回失败的原因,如果返回空字符串，表示校验成功<br>
	 */
	public String getErrorMessage();
}
