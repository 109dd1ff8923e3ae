/*
 * Thin static wrapper: the result comes straight from LicenseServiceHelper.check, with no caching
 * or extra checks.
 */
package kd.pmc.pmts.common.util;

import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * 基础资料许可校验：向平台许可服务查询应用在该表单上的许可。
 */
public class BaseDataLicenseCheck {

    public static LicenseCheckResult checkLicense(String appNumber, String formId) {
        return LicenseServiceHelper.check(appNumber, formId);
    }
}
