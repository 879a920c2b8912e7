/*
 * Maps supplier and declaration-type pairs to a special check: a shared service instance and the
 * name of the method to run. The same name selects the data that buildValidateContextMap loads.
 * Lookup scans constants in declaration order and returns the first whose supplier list and type
 * list both hold the pair, or null. For example, QXY with WHSYJSF gives QXY_WHSYJSFSBB, QXY with
 * QTSF_TYSBB gives QXY_YZF_TYSBB, and SZYH with WHSYJSF gives null.
 */
package kd.taxc.tsate.business.declare.validete;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.taxc.tsate.business.declare.validete.service.SzyhDeclareValidateService;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;

public enum SupplierDeclareValidateEnum {

    /**
     * SZYH uses its own service subclass, so its context key carries that subclass's name.
     */
    SZYH_TYSBB(Collections.singletonList(SupplierEnum.SZYH), new SzyhDeclareValidateService(), Arrays.asList(DeclareTypeEnum.QTSF_TYSBB, DeclareTypeEnum.QTSF_FSSTYSBB), "specialValidTysb"),
    QXY_YZF_TYSBB(Arrays.asList(SupplierEnum.QXY, SupplierEnum.YZF), new AbstractDeclareValidateService(), Arrays.asList(DeclareTypeEnum.QTSF_TYSBB, DeclareTypeEnum.QTSF_FSSTYSBB), "specialValidTysb"),
    QXY_WHSYJSFSBB(Collections.singletonList(SupplierEnum.QXY), new AbstractDeclareValidateService(), Collections.singletonList(DeclareTypeEnum.WHSYJSF), "specialValidWhsyjsf"),
    ;

    private List<SupplierEnum> supplier;
    private AbstractDeclareValidateService validateService;
    private List<DeclareTypeEnum> declareTypes;
    private String validateMethod;

    SupplierDeclareValidateEnum(List<SupplierEnum> supplier, AbstractDeclareValidateService validateService, List<DeclareTypeEnum> declareTypes, String validateMethod) {
        this.supplier = supplier;
        this.validateService = validateService;
        this.declareTypes = declareTypes;
        this.validateMethod = validateMethod;
    }

    public List<SupplierEnum> getSupplier() {
        return supplier;
    }

    public AbstractDeclareValidateService getValidateService() {
        return validateService;
    }

    public List<DeclareTypeEnum> getDeclareTypes() {
        return declareTypes;
    }

    public String getValidateMethod() {
        return validateMethod;
    }

    public static SupplierDeclareValidateEnum getBySuppplierAndDeclareType(SupplierEnum supplier, DeclareTypeEnum declareType) {
        for (SupplierDeclareValidateEnum validateEnum : SupplierDeclareValidateEnum.values()) {
            // Because of this scan order, a pair listed in two constants would always resolve to
            // the earlier one.
            if (validateEnum.getSupplier().contains(supplier) && validateEnum.getDeclareTypes().contains(declareType)) {
                return validateEnum;
            }
        }
        return null;
    }
}
