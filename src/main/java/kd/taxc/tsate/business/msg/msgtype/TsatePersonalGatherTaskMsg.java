/*
 * A personal tax gather task message holding gather ids, which are annotated NotNull for the
 * declare and verifyPerson actions.
 */
package kd.taxc.tsate.business.msg.msgtype;

import java.util.ArrayList;
import java.util.List;

import kd.taxc.tsate.business.msg.msgtype.anno.NotNull;

/**
 * 个税归集消息体
 */
public class TsatePersonalGatherTaskMsg extends TsateTaskMsg {

    public static final String ACTION_DECLARE = "declare";
    public static final String ACTION_REFRSH = "refresh";
    public static final String ACTION_VERIFYPERSON = "verifyPerson";

    @NotNull(actionName = {ACTION_DECLARE,ACTION_VERIFYPERSON})
    List<Long> gatherIds = new ArrayList<>(10);

    public List<Long> getGatherIds(){return gatherIds;}

    /**
     * Appends the given ids. Null or empty input leaves the list unchanged, and repeated ids are
     * kept as duplicates.
     */
    public void setGatherId(List<Long> gatherIds){
        if(gatherIds != null && gatherIds.size() >0){
            this.gatherIds.addAll(gatherIds);
        }
    }

}
