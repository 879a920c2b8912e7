/*
 * A tax source download task message carrying tax source type ids and a tax type id. Both are
 * annotated NotNull for the download action.
 */
package kd.taxc.tsate.business.msg.msgtype;

import java.util.List;

import kd.taxc.tsate.business.msg.msgtype.anno.NotNull;

/**
 * 税源下载消息体
 */
public class TsateTaxsourceDownloadTaskMsg extends TsateTaskMsg {

    public static final String ACTION_DOWNLOAD = "download";
    public static final String ACTION_REFRESH = "refresh";

    /**
     * 税源类型id
     */
    @NotNull(actionName = ACTION_DOWNLOAD)
    private List<Long> taxsourceTypeIds;
    /**
     * 税种id
     */
    @NotNull(actionName = ACTION_DOWNLOAD)
    private Long taxtypeId;

    public List<Long> getTaxsourceTypeIds() {
        return taxsourceTypeIds;
    }

    /**
     * Keeps the caller's list reference as given rather than copying it into an owned list. A null
     * argument leaves the field null.
     */
    public void setTaxsourceTypeIds(List<Long> taxsourceTypeIds) {
        this.taxsourceTypeIds = taxsourceTypeIds;
    }

    public Long getTaxtypeId() {
        return taxtypeId;
    }

    public void setTaxtypeId(Long taxtypeId) {
        this.taxtypeId = taxtypeId;
    }
}
