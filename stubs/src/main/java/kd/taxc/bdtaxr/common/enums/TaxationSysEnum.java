// Stand-in for the sister app's taxation-system enum (id = taxationsys.id of a tax subject).
package kd.taxc.bdtaxr.common.enums;

public enum TaxationSysEnum {

    CHAIN_MAINLAND(1L);

    private final Long id;

    TaxationSysEnum(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
