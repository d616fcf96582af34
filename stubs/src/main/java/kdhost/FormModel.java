// Stand-in for the host platform: the data model of an open form: its data object (of the entity the
// form binds to). setValue stores a field (a row's field: in the entry whose rows have that field) and
// fires propertyChanged on the form's plug-ins with the change set (setValues: several rows, one change
// set, as a batch fill does); setQuietly stores without firing.
// The view shows each value set.
package kdhost;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class FormModel implements IDataModel {
    private final FormView view;
    private final DynamicObject data;

    FormModel(FormView view, DynamicObject data) {
        this.view = view;
        this.data = data;
    }

    @Override
    public Object getValue(String key) {
        return data.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        DynamicObject target = rowIndex < 0 ? data : entryOf(key).get(rowIndex);
        target.set(key, value);
        view.show("value " + key + (rowIndex < 0 ? "" : "[" + rowIndex + "]") + " = " + Show.describe(value));
        PropertyChangedArgs args = new PropertyChangedArgs(target.getDataEntityType().getProperties().get(key),
                new ChangeData[]{new ChangeData(Math.max(rowIndex, 0), value)});
        view.plugins.forEach(p -> p.propertyChanged(args));
    }

    /** A batch fill: the value set on several rows of the field's entry, with one change event for all of them. */
    public void setValues(String key, Object value, int[] rows) {
        ChangeData[] changes = new ChangeData[rows.length];
        for (int i = 0; i < rows.length; i++) {
            entryOf(key).get(rows[i]).set(key, value);
            view.show("value " + key + "[" + rows[i] + "] = " + Show.describe(value));
            changes[i] = new ChangeData(rows[i], value);
        }
        PropertyChangedArgs args = new PropertyChangedArgs(entryOf(key).getDynamicObjectType().getProperties().get(key), changes);
        view.plugins.forEach(p -> p.propertyChanged(args));
    }

    public void setQuietly(String key, Object value) {
        data.set(key, value);
        view.show("value " + key + " = " + Show.describe(value) + " (no change event)");
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    private DynamicObjectCollection entryOf(String field) {
        for (Object v : data.getValues().values()) {
            if (v instanceof DynamicObjectCollection && ((DynamicObjectCollection) v).getDynamicObjectType().getProperties().containsKey(field)) {
                return (DynamicObjectCollection) v;
            }
        }
        throw new IllegalArgumentException("no entry of " + data.getDataEntityType().getName() + " has the field " + field);
    }
}
