// Stand-in for the host platform: opens a list (also an F7 list), with its filter and page id.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private String pageId;

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }
}
