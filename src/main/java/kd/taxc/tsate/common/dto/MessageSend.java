/*
 * Plain message object sent to the message service, with no behaviour. It carries the message
 * type, business id and type, nsrType, supplier, version and the creation and modification times.
 */
package kd.taxc.tsate.common.dto;

import java.util.Date;

/**
 * 发往报文服务的消息
 */
public class MessageSend {

    private String msgtype;

    private String businessid;

    private String nsrType;

    private String businesstype;

    /**
     * A plain String, not SupplierEnum, so nothing here checks that the value names a known
     * supplier.
     */
    private String supplier;

    private String version;

    /**
     * Both timestamps start null, and nothing in this class fills them in.
     */
    private Date createtime;

    private Date modifytime;

    public String getMsgtype() {
        return msgtype;
    }

    public void setMsgtype(String msgtype) {
        this.msgtype = msgtype;
    }

    public String getBusinessid() {
        return businessid;
    }

    public void setBusinessid(String businessid) {
        this.businessid = businessid;
    }

    public String getNsrType() {
        return nsrType;
    }

    public void setNsrType(String nsrType) {
        this.nsrType = nsrType;
    }

    public String getBusinesstype() {
        return businesstype;
    }

    public void setBusinesstype(String businesstype) {
        this.businesstype = businesstype;
    }

    public String getSupplier() {
        return supplier;
    }

    public void setSupplier(String supplier) {
        this.supplier = supplier;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Date getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }

    public Date getModifytime() {
        return modifytime;
    }

    public void setModifytime(Date modifytime) {
        this.modifytime = modifytime;
    }
}
