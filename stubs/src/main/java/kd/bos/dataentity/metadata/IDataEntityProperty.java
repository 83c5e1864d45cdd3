/* Stand-in of the host platform's property description. */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    String getAlias();

    Object getValue(Object dataEntity);
}
