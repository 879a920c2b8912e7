// Stands in for the ERP platform's bill-number (code rule) service.
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {

    /** Takes the next number of the entity. */
    String getNumber(String entity, DynamicObject obj, String org);
}
