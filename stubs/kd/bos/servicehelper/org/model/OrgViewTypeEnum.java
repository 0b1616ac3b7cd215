// Stand-in for the Kingdee Cosmic platform: the views of the org structure; the view type is the number kept in
// bos_org_structure.view (t_org_structure.fview).
package kd.bos.servicehelper.org.model;

public enum OrgViewTypeEnum {
    IS_ORGUNIT("00"), IS_ADMINISTRATIVE("01"), IS_ACCOUNTING("10");

    private final String viewType;

    OrgViewTypeEnum(String viewType) {
        this.viewType = viewType;
    }

    public String getViewType() {
        return viewType;
    }
}
