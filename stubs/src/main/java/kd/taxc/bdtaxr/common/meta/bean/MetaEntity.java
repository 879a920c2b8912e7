// Stand-in for the sister app's entity descriptor of a meta-XML row (header entity or entry key).
package kd.taxc.bdtaxr.common.meta.bean;

public class MetaEntity {

    private String key;

    public MetaEntity(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
