// Stand-in for the sister app's field of a meta-XML row: property key, display name, type and text value.
package kd.taxc.bdtaxr.common.meta.bean;

public class MetaField {

    private String prop;
    private String name;
    private String type;
    private String value;

    public MetaField(String prop, String name, String type, String value) {
        this.prop = prop;
        this.name = name;
        this.type = type;
        this.value = value;
    }

    public String getProp() {
        return prop;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    /** Always the text of the field. */
    public Object getValue() {
        return value;
    }
}
