// Stand-in for the sister app's declaration-model version enum (2.0: tcvat_nsrxx, 3.0: tpo_declare_main_tsc).
package kd.taxc.bdtaxr.common.enums.tpo;

public enum ModelVersionEnum {

    MODEL2("2.0", "tcvat_nsrxx"),
    MODEL3("3.0", "tpo_declare_main_tsc");

    private final String version;
    private final String entity;

    ModelVersionEnum(String version, String entity) {
        this.version = version;
        this.entity = entity;
    }

    public String getVersion() {
        return version;
    }

    public String getEntity() {
        return entity;
    }
}
