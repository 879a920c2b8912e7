// Stand-in for the sister app's declare tax-type enum (base tax code = tax category basedata number).
package kd.taxc.bdtaxr.common.mq;

public enum DeclareTaxType {

    QYSDS("003"),
    HBS("018");

    private final String baseTaxCode;

    DeclareTaxType(String baseTaxCode) {
        this.baseTaxCode = baseTaxCode;
    }

    public String getBaseTaxCode() {
        return baseTaxCode;
    }
}
