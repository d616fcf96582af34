// Stand-in for the host platform: a property of a data entity type, known by its name.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();
}
