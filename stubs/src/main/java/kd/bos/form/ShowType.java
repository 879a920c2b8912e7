// Stands in for the ERP platform's form show types.
package kd.bos.form;

public enum ShowType {
    InContainer, Modal
}
