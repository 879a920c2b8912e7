// Stands in for the ERP platform's entity type interface; implemented by DynamicObjectType.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
}
