/*
 * Holds the two fixed risk status types, add as "0" and close as "100", compared as strings with
 * the type field of pmrp_riskstatus.
 */
package kd.pmc.pmrp.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 风险状态类型：新增、关闭各只允许一条风险状态，其余类型为处理中。
 */
public enum RiskStatusTypeEnum {
    ADD("0", "新增", "RiskStatusTypeEnum_0"),
    /**
     * RiskRegisterUtils leaves out risks whose status type equals this value when it draws points
     * on the matrix.
     */
    CLOSE("100", "关闭", "RiskStatusTypeEnum_1");

    private final String value;
    private final String name;
    private final String resKey;

    RiskStatusTypeEnum(String value, String name, String resKey) {
        this.value = value;
        this.name = name;
        this.resKey = resKey;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return ResManager.loadKDString(name, resKey, "mmc-pmts-formplugin", new Object[0]);
    }
}
