// Stand-in for the host platform: a hyperlink in a list row clicked; a plug-in may cancel the host's own handling.
package kd.bos.form.events;

public class HyperLinkClickArgs {
    private final HyperLinkClickEvent hyperLinkClickEvent;
    private final int rowIndex;
    private boolean cancel;

    public HyperLinkClickArgs(String fieldName, int rowIndex) {
        this.hyperLinkClickEvent = new HyperLinkClickEvent(fieldName);
        this.rowIndex = rowIndex;
    }

    public HyperLinkClickEvent getHyperLinkClickEvent() {
        return hyperLinkClickEvent;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isCancel() {
        return cancel;
    }
}
