/*
 * Maps each supplier and declaration-type pair to the fee and fund names that a unified
 * declaration form may carry for direct-connection filing, plus a failure message with one %s
 * placeholder. Names and message are stored as multi-language bridges and turned into strings only
 * when a getter is called. Callers look up an entry with
 * getTysbbSupportTaxBySupplierAndDeclareType and must handle a null result when the pair has no
 * entry.
 */
package kd.taxc.tsate.business.declare.validete.enums;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.taxc.tsate.common.constant.MultiLangEnumBridge;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;

public enum SupplierTysbbSupportTaxTypeEnum {


    /**
     * Two allowed names for QXY under QTSF_FSSTYSBB; the name keyed _4 also appears in the next
     * entry.
     */
    QXY_TSF_TYSBB(SupplierEnum.QXY,
            Arrays.asList(
                    new MultiLangEnumBridge("城镇垃圾处理费", "SupplierTysbbSupportTaxTypeEnum_0", "taxc-tsate-business"),
                    new MultiLangEnumBridge("地方水利建设基金","SupplierTysbbSupportTaxTypeEnum_4", "taxc-tsate-business")
            ),
            DeclareTypeEnum.QTSF_FSSTYSBB,
            new MultiLangEnumBridge("非税收入申报表暂只支持直连申报城镇垃圾处理费，请调整申报表后再申报：%s不符合。", "SupplierTysbbSupportTaxTypeEnum_1", "taxc-tsate-business")),

    QXY_QTSF_FSSTYSBB(SupplierEnum.QXY,
            Arrays.asList(
                    new MultiLangEnumBridge("工会经费", "SupplierTysbbSupportTaxTypeEnum_2", "taxc-tsate-business"),
                    new MultiLangEnumBridge("工会筹备金", "SupplierTysbbSupportTaxTypeEnum_3", "taxc-tsate-business"),
                    new MultiLangEnumBridge("地方水利建设基金","SupplierTysbbSupportTaxTypeEnum_4", "taxc-tsate-business")
            ),
            DeclareTypeEnum.QTSF_TYSBB,
            new MultiLangEnumBridge("通用申报表暂只支持直连申报工会经费、工会筹备金与地方水利建设基金，请调整申报表后再申报：%s不符合。", "SupplierTysbbSupportTaxTypeEnum_5", "taxc-tsate-business")),
    /**
     * Same declare type as the entry above but for YZF, and without the name keyed _4, so the
     * allowed list depends on both supplier and declare type.
     */
    YZF_QTSF_TYSBB(SupplierEnum.YZF,
            Arrays.asList(
                    new MultiLangEnumBridge("工会经费", "SupplierTysbbSupportTaxTypeEnum_2", "taxc-tsate-business"),
                    new MultiLangEnumBridge("工会筹备金", "SupplierTysbbSupportTaxTypeEnum_3", "taxc-tsate-business")
            ),
            DeclareTypeEnum.QTSF_TYSBB,
            new MultiLangEnumBridge("通用申报表暂只支持直连申报工会经费、工会筹备金，请调整申报表后再申报：%s不符合。", "SupplierTysbbSupportTaxTypeEnum_6", "taxc-tsate-business"));
    private SupplierEnum supplier;

    private List<MultiLangEnumBridge> taxTypes;

    private DeclareTypeEnum declareType;

    private MultiLangEnumBridge failMsg;

    SupplierTysbbSupportTaxTypeEnum(SupplierEnum supplier, List<MultiLangEnumBridge> taxTypes, DeclareTypeEnum declareType, MultiLangEnumBridge failMsg) {
        this.supplier = supplier;
        this.taxTypes = taxTypes;
        this.declareType = declareType;
        this.failMsg = failMsg;
    }

    public SupplierEnum getSupplier() {
        return supplier;
    }

    /**
     * Resolves every bridge through loadKDString at call time, so each call builds a new list in
     * the current language instead of caching strings.
     */
    public List<String> getTaxTypes() {
        return taxTypes.stream().map(v -> v.loadKDString()).collect(Collectors.toList());
    }

    public DeclareTypeEnum getDeclareType() {
        return declareType;
    }

    public String getFailMsg() {
        return failMsg.loadKDString();
    }

    /**
     * Scans the constants in declaration order and compares both fields by identity; each constant
     * has a non-null supplier and declare type, so a null argument never matches.
     */
    public static SupplierTysbbSupportTaxTypeEnum getTysbbSupportTaxBySupplierAndDeclareType(SupplierEnum supplier, DeclareTypeEnum declareType) {
        SupplierTysbbSupportTaxTypeEnum[] values = SupplierTysbbSupportTaxTypeEnum.values();
        for (SupplierTysbbSupportTaxTypeEnum supportTaxTypeEnum : values) {
            if (supportTaxTypeEnum.getSupplier() == supplier && supportTaxTypeEnum.getDeclareType() == declareType) {
                return supportTaxTypeEnum;
            }
        }
        return null;
    }


}
