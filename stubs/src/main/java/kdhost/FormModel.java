// Stand-in for the host platform: the data model of an open form (written with the forms and lists).
package kdhost;

public abstract class FormModel implements kd.bos.entity.datamodel.IDataModel {
    public abstract void setQuietly(String key, Object value);
}
