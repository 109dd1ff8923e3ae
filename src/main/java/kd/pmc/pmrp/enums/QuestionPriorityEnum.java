/*
 * Defines the three issue priorities, HIGH stored as "1", IN as "2" and LOW as "3", each with a
 * display colour and a label localized through ResManager by resKey.
 */
package kd.pmc.pmrp.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 问题优先级：value 为问题单 priority 中保存的值。
 */
public enum QuestionPriorityEnum {
    HIGH("1", "高", "#fb2323", "QuestionPriorityEnum_0"),
    IN("2", "中", "#fb8d1b", "QuestionPriorityEnum_1"),
    LOW("3", "低", "#1ba854", "QuestionPriorityEnum_2");

    /**
     * The value is a String, not a number, so it is compared as text with the stored priority,
     * e.g. "1" for high.
     */
    private final String value;
    private final String name;
    private final String color;
    private final String resKey;

    QuestionPriorityEnum(String value, String name, String color, String resKey) {
        this.value = value;
        this.name = name;
        this.color = color;
        this.resKey = resKey;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return ResManager.loadKDString(name, resKey, "mmc-pmts-formplugin", new Object[0]);
    }

    public String getColor() {
        return color;
    }
}
