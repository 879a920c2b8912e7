// Stands in for the ERP platform's entity property interface; implemented by DynamicObjectType.Property.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    Class<?> getPropertyType();

    void setValueFast(Object dataEntity, Object value);
}
