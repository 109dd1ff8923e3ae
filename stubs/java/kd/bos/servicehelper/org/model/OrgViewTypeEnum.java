// Stand-in for the host platform's OrgViewTypeEnum: organisation view types, each kept here as a
// boolean flag on bos_org that puts an organisation in the view.
package kd.bos.servicehelper.org.model;

public enum OrgViewTypeEnum {
    IS_SALE("02", "fissale"),
    IS_INVENTORY("05", "fisinventory");

    private final String viewType;
    private final String orgFlag;

    OrgViewTypeEnum(String viewType, String orgFlag) {
        this.viewType = viewType;
        this.orgFlag = orgFlag;
    }

    public String getViewType() {
        return viewType;
    }

    /** The bos_org field that is true for the organisations of this view. */
    public String getOrgFlag() {
        return orgFlag;
    }
}
