/*
 * Maps each ILicense call onto the shared LicenseCore instance and keeps its own copy of the
 * core's error text after each check. The two full checks run the core check first and then the
 * expiry check, so their result and message come from whichever step ran last. Getters pass
 * straight through to the core and leave the stored message alone.
 */
package com.lanmeren.trinity.license2.core;

public class LicenseImpl implements ILicense {
	/**
	 * Empty means the last check on this object passed, or that no check has run yet. Each check
	 * method overwrites it, so it only reflects the most recent call.
	 */
	private String errorMessage = "";
	
	@Override
	public String getMachineId() { return LicenseCore.getInstance().getMachineId(); }
	public String getCoreInfo() { return LicenseCore.getInstance().getCoreInfo(); }
	
	@Override
	public boolean checkLicense(final String uid, final String expire) {
		final LicenseCore core = LicenseCore.getInstance();
		// A pass here is not final. The expiry check then runs, and its result and message become
		// the outcome.
		boolean b = core.checkLicense(uid, expire);
		if (b) {
			errorMessage = "";
			return this.checkLicenseExpire(expire);
		}
		errorMessage = core.getErrorMessage();
		return false;
	}
	@Override
	public boolean checkLicenseMulticast(final String uid, final String expire){
		final LicenseCore core = LicenseCore.getInstance();
		boolean b = core.checkLicenseMulticast(uid, expire);
		if (b) {
			errorMessage = "";
			return this.checkLicenseExpire(expire);
		}
		errorMessage = core.getErrorMessage();
		return false;
	}	
	@Override
	public boolean checkLicenseUid(final String uid) {
		final LicenseCore core = LicenseCore.getInstance();
		boolean b = core.checkLicenseUid(uid);
		// Cleared on success so that a failure from an earlier call is not reported again.
		if (b) errorMessage = "";
		else   errorMessage = core.getErrorMessage();
		return b;
	}
	
	@Override
	public boolean checkLicenseUid(final String uid, final String mid, final String mcip) {
		final LicenseCore core = LicenseCore.getInstance();
		boolean b = core.checkLicenseUid(uid, mid, mcip);
		if (b) errorMessage = "";
		else   errorMessage = core.getErrorMessage();
		return b;
	}
	
	@Override
	public boolean checkLicenseExpire(final String expire) {
		final LicenseCore core = LicenseCore.getInstance();
		boolean b = core.checkLicenseExpire(expire);
		if (b) errorMessage = "";
		else   errorMessage = core.getErrorMessage();
		return b;
	}
	
	@Override
	public boolean isLicenseExpire() { return LicenseCore.getInstance().isLicenseExpire(); }
	@Override
	public String  getLicenseIPList(final String uid) { return LicenseCore.getInstance().getLicenseIPList(uid); }
	@Override
	public String  getLicenseExpire(final String uid) { return LicenseCore.getInstance().getLicenseExpire(uid); }
	@Override
	public String  getLicenseType(final String uid) { return LicenseCore.getInstance().getLicenseType(uid); }	
	@Override
	public String  getLicenseMid(final String uid) { return LicenseCore.getInstance().getLicenseMid(uid); }
	@Override
	public String  getLicenseUid(final String uid) { return LicenseCore.getInstance().getLicenseUid(uid); }
	@Override
	public String  getErrorMessage() { return this.errorMessage; }
}
