/*
 * Mutable record of one logged interface call: an id, opname and opdesc, the url, the req and rep
 * texts, a taskrecordId and the opdate. It holds no logic, so every field starts null and each
 * getter returns exactly what its setter last stored.
 */
package kd.taxc.tsate.business.log;

import java.util.Date;

/**
 * 接口调用日志
 */
public class ApiLog {

    private Long id;

    private String opname;

    private String opdesc;

    private String url;

    private String req;

    private String rep;

    /**
     * Kept as a String, while PersonalYbssTaskContext holds its task record id as a Long, so a
     * value moving between the two must be converted.
     */
    private String taskrecordId;

    private Date opdate;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getOpname() {
        return opname;
    }

    public void setOpname(String opname) {
        this.opname = opname;
    }

    public String getOpdesc() {
        return opdesc;
    }

    public void setOpdesc(String opdesc) {
        this.opdesc = opdesc;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getReq() {
        return req;
    }

    public void setReq(String req) {
        this.req = req;
    }

    public String getRep() {
        return rep;
    }

    public void setRep(String rep) {
        this.rep = rep;
    }

    public String getTaskrecordId() {
        return taskrecordId;
    }

    public void setTaskrecordId(String taskrecordId) {
        this.taskrecordId = taskrecordId;
    }

    public Date getOpdate() {
        return opdate;
    }

    public void setOpdate(Date opdate) {
        this.opdate = opdate;
    }
}
