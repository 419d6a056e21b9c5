/*
 * Process-wide license holder: getInstance returns one lazily built holder-class instance and on
 * each call overwrites the static context, app id and secret that init passes to the native
 * license manager. The handle set by init is what the recognition, helmet and liveness classes
 * copy when constructed, so init must come before them.
 */
package quavovik.api.core;

import android.content.Context;

import quavovik.api.base.RSInstanceBase;
import quavovik.jni.RSFaceJni;

public class RSLicense extends RSInstanceBase {
    private static String mAppId;
    private static String mAppSecret;
    private static Context mContext;

    private RSLicense() {
    }

    public static RSLicense getInstance(Context context, String appId, String appSecret) {
        mAppId = appId;
        mAppSecret = appSecret;
        mContext = context;

        return RSLicenseHolder.sInstance;
    }

    private static class RSLicenseHolder {
        private static final RSLicense sInstance = new RSLicense();
    }

    public String getDeviceContent(Context context, String licContent) {
        return RSFaceJni.nativeGetDeviceLicense(context, licContent);
    }

    public int validateLicenseAuth(String licContent, String authContent) {
        return (int) RSFaceJni.nativeValidateLicenseAuth(licContent, authContent);
    }

    @Override
    public void init() {
        handle = RSFaceJni.rsInitLicenseManager(mContext, mAppId, mAppSecret);
    }

    @Override
    public void unInit() {
        RSFaceJni.rsUnInitLicenseManager(handle);
    }
}
