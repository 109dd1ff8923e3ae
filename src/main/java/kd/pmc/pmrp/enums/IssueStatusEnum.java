/*
 * Defines the four issue states, each pairing the number stored on issues and process records with
 * a display colour, a control key and a label. getName resolves the label on every call through
 * ResManager, using resKey in the mmc-pmts-formplugin project, with the Chinese text as the
 * default.
 */
package kd.pmc.pmrp.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 问题状态：number 为问题单 issuestatus 与处理记录 statustaggroup 中保存的值，
 * value 为问题处理页面上该状态选项控件的标识。
 */
public enum IssueStatusEnum {
    PENDING(1, "待处理", "#fb8d1b", "pending", "IssueStatusEnum_0"),
    PROCESSING(2, "处理中", "#2c8ff6", "processing", "IssueStatusEnum_1"),
    COMPLETE(3, "已完成", "#1ba854", "complete", "IssueStatusEnum_2"),
    CLOSE(4, "已关闭", "#999999", "close", "IssueStatusEnum_3");

    /**
     * The number is a boxed Integer, so lookups must compare it with equals, as
     * MyQuestionUtils.getIssueStatusName does, and a null status never matches.
     */
    private final Integer number;
    private final String name;
    private final String color;
    private final String value;
    private final String resKey;

    IssueStatusEnum(Integer number, String name, String color, String value, String resKey) {
        this.number = number;
        this.name = name;
        this.color = color;
        this.value = value;
        this.resKey = resKey;
    }

    public Integer getNumber() {
        return number;
    }

    public String getName() {
        return ResManager.loadKDString(name, resKey, "mmc-pmts-formplugin", new Object[0]);
    }

    public String getColor() {
        return color;
    }

    public String getValue() {
        return value;
    }
}
