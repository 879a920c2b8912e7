// Stand-in for the sister app's diff detail between a bill and the tax-source meta XML.
package kd.taxc.bdtaxr.common.meta.bean;

import kd.taxc.bdtaxr.common.meta.constant.DiffEnum;

public class DifferDetail {

    private String entityKey;
    private int rowIndex;
    private String prop;
    private String propName;
    private String billValue;
    private String xmlValue;
    private DiffEnum diffEnum;

    public DifferDetail() {
    }

    public DifferDetail(String entityKey, int rowIndex, String prop, String propName, String billValue, String xmlValue, DiffEnum diffEnum) {
        this.entityKey = entityKey;
        this.rowIndex = rowIndex;
        this.prop = prop;
        this.propName = propName;
        this.billValue = billValue;
        this.xmlValue = xmlValue;
        this.diffEnum = diffEnum;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public String getProp() {
        return prop;
    }

    public String getPropName() {
        return propName;
    }

    public String getBillValue() {
        return billValue;
    }

    public String getXmlValue() {
        return xmlValue;
    }

    public DiffEnum getDiffEnum() {
        return diffEnum;
    }
}
