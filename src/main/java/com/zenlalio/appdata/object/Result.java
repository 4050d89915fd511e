package com.zenlalio.appdata.object;

/**
 * Plain holder for a message, two codes and three limits. Setters do no range checks.
 */
public class Result {

	private String mMessage;
	/**
	 * -1 marks a code or limit that was never set. mRequestInterval has no such marker and starts
	 * at 0, which cannot be told apart from a real 0.
	 */
	private int mResponseCode = -1;
	private int mReturnCode = -1;
	private int mRequestInterval;
	private int mMaxPackageSize = -1;
	private int mMaxSilentPeriod = -1;

	/**
	 * @return the mMessage
	 */
	public String getMessage() {
		return mMessage;
	}

	/**
	 * @param msg
	 *            the mMessage to set
	 */
	public void setMessage(String msg) {
		this.mMessage = msg;
	}

	/**
	 * @return the mResponseCode
	 */
	public int getResponseCode() {
		return mResponseCode;
	}

	/**
	 * @param responseCode
	 *            the mResponseCode to set
	 */
	public void setResponseCode(int responseCode) {
		this.mResponseCode = responseCode;
	}

	/**
	 * @return the mReturnCode
	 */
	public int getReturnCode() {
		return mReturnCode;
	}

	/**
	 * @param returnCode
	 *            the mReturnCode to set
	 */
	public void setReturnCode(int returnCode) {
		this.mReturnCode = returnCode;
	}

	/**
	 * @return the mRequestInterval
	 */
	public int getRequestInterval() {
		return mRequestInterval;
	}

	/**
	 * @param requestInterval
	 *            the mRequestInterval to set
	 */
	public void setRequestInterval(int requestInterval) {
		this.mRequestInterval = requestInterval;
	}

	/**
	 * @return the mMaxPackageSize
	 */
	public int getMaxPackageSize() {
		return mMaxPackageSize;
	}

	public void setMaxPackageSize(int maxPackageSize) {
		this.mMaxPackageSize = maxPackageSize;
	}

	public int getMaxSilentPeriod() {
		return mMaxSilentPeriod;
	}

	public void setMaxSilentPeriod(int maxSilent) {
		this.mMaxSilentPeriod = maxSilent;
	}
}
