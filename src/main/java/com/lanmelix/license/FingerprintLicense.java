package com.lanmelix.license;

import android.content.Context;

/**
 * 用于指纹激活的接口
 */
public interface FingerprintLicense {

    /**
     * 检测license文件是否有效
     *
     * @param context 上下文
     * @param path 授权文件路径
     */
    boolean checkLicense(Context context, String path);

    /**
     * 以账号方式激活
     *
     * @param context 上下文
     * @param account  用户账号
     * @param password  用户密码
     * @param sn  产品sn
     */
    LicenceResult licenseByAccount(Context context, String account, String password, String sn);

    /**
     * 以激活码方式激活
     *
     * @param context 上下文
     * @param activationCode  激活码
     * @param sn  产品sn
     */
    LicenceResult licenseByActivationCode(Context context, String activationCode, String sn);

    class LicenceResult {
        final public int code;
        final public String filePath;
        final public String account;
        final public String errorMsg;

        public LicenceResult(int code, String filePath, String account, String errorMsg) {
            this.code = code;
            this.filePath = filePath;
            this.account = account;
            this.errorMsg = errorMsg;
        }

        static FingerprintLicense.LicenceResult error(int code, String errorMsg) {
            return new FingerprintLicense.LicenceResult(code, null, null, errorMsg);
        }
    }
}
