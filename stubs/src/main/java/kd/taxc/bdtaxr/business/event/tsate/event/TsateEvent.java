// Stand-in for the sister app's tsate notify event: a bean sent as JSON through the event service.
package kd.taxc.bdtaxr.business.event.tsate.event;

import java.util.Date;

import com.alibaba.fastjson.JSON;

public abstract class TsateEvent {

    private String number;
    private Date time;
    private String customParams;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public String getCustomParams() {
        return customParams;
    }

    public void setCustomParams(String customParams) {
        this.customParams = customParams;
    }

    public String toEventString() {
        return JSON.toJSONStringWithDateFormat(this, "yyyy-MM-dd HH:mm:ss");
    }
}
