// Stand-in for the host platform: a hyperlink cell clicked: its field.
package kd.bos.form.events;

public class HyperLinkClickEvent {
    private final String fieldName;

    public HyperLinkClickEvent(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }
}
