// Stand-in for the sister app's tax-source diff status enum (code = tsate_taxsource.diffstatus; "0" = not compared).
package kd.taxc.bdtaxr.common.meta.constant;

public enum DiffEnum {

    DIFF("1"),
    NODIFF("2"),
    NODATA("4");

    private final String code;

    DiffEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
