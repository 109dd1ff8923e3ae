/*
 * Names the two parameters a risk matrix axis can carry: value "A" or "B" is compared with a
 * scheme's crosspara, while getName supplies the axis caption.
 */
package kd.pmc.pmrp.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 风险矩阵的轴参数：风险参数方案的 crosspara 为横轴上的参数。
 */
public enum RiskAxisEnum {
    PROBABILITY("A", "风险发生概率", "RiskAxisEnum_0"),
    DEGREE("B", "风险影响程度", "RiskAxisEnum_1");

    private final String value;
    private final String name;
    private final String resKey;

    RiskAxisEnum(String value, String name, String resKey) {
        this.value = value;
        this.name = name;
        this.resKey = resKey;
    }

    public String getValue() {
        return value;
    }

    /**
     * RiskRegisterUtils compares this localized name with the caption it is given, so both sides
     * must be resolved in the same language for degree to land on the x axis.
     */
    public String getName() {
        return ResManager.loadKDString(name, resKey, "mmc-pmts-formplugin", new Object[0]);
    }
}
