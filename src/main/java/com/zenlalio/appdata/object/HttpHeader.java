/*
 * Holds client descriptors that start as "unknown" until set. The device type, system version and
 * client version are joined into one slash-separated user-agent string, and the content type is
 * stored separately with its own getter.
 */
package com.zenlalio.appdata.object;

public class HttpHeader {
    
    private static final String separator = "/";

    private String mDeviceType = "unknown";
    private String mSysVersion = "unknown";
    private String mClientVerion = "unknown";
    
    private String mContentType = "unknown";
    
    /**
     * Example: device "phone", system "9" and client "1.2" give "phone/9/1.2". Parts never set
     * stay "unknown", and a part set to null prints as "null".
     */
    public String getUserAgent() {
        return mDeviceType + separator + mSysVersion + separator + mClientVerion;
    }

    public void setDeviceType(String deviceType) {
        mDeviceType = deviceType;
    }


    public void setSysVersion(String sysVersion) {
        mSysVersion = sysVersion;
    }


    public void setClientVerion(String clientVerion) {
        mClientVerion = clientVerion;
    }

    public String getContentType() {
        return mContentType;
    }

    public void setContentType(String contentType) {
        mContentType = contentType;
    }    
    
}
