/*
 * Runs a declare-config sync to FpyDeclareConfigSyncChannel for the given config ids and keeps
 * each config's syncstatus in step with the run. syncToFpy wires a DataSyncProcess with the
 * context, gatherer, condition, channel and a listener, then calls sync. The listener marks
 * configs that pass the condition as "3". After sending, it marks the channel's successes "1" and
 * its failures "2". Each status change is written to the tsate_declare_config records and to the
 * tsate_declare_config_all records whose number equals their billno.
 */
package kd.taxc.tsate.business.datasync.declareconfig.qxy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.business.datasync.DataSyncProcess;
import kd.taxc.tsate.business.datasync.EventListener;
import kd.taxc.tsate.business.datasync.SyncEvent;
import kd.taxc.tsate.business.datasync.declareconfig.DeclareConfigContext;
import kd.taxc.tsate.business.datasync.declareconfig.DeclareConfigSyncCondition;
import kd.taxc.tsate.business.datasync.declareconfig.FpyDeclareConfigSyncChannel;

public class QxyDeclareConfigSyncProcess {

    public static void syncToFpy(List<Long> declareConfigIds ){
        DeclareConfigContext ctx = new DeclareConfigContext();
        ctx.setDeclareConfigIds(declareConfigIds);
        DataSyncProcess syncProcess = new DataSyncProcess();
        syncProcess.setContext(ctx);
        syncProcess.setDataGather(new QxyDeclareConfigDataGather());
        syncProcess.setSyncCondition(new DeclareConfigSyncCondition());
        // A new channel is created on each call, so its success and fail lists hold only this
        // run's ids.
        syncProcess.setSyncChannel(new FpyDeclareConfigSyncChannel());
        syncProcess.setEventListener(getListerner());
        syncProcess.sync();
    }

    private static EventListener getListerner(){
        return new EventListener() {
            @Override
            public void onEvent(SyncEvent evt) {
                // The type of the event data depends on the key: the condition object for
                // afterCondition and the channel for afterSync. Other keys are ignored.
                if("afterCondition".equals(evt.getEventKey())){
                    DeclareConfigSyncCondition condition = (DeclareConfigSyncCondition)evt.getEventData();
                    //只更新checkpass的数据
                    List<Long> declareConfigIds = condition.getCheckpass();
                    // With no checkpass list there is nothing to mark, so no status is touched.
                    if(declareConfigIds == null) return;
                    updateDeclareConfigSyncStatus(declareConfigIds, "3");
                } else if("afterSync".equals(evt.getEventKey())){
                    FpyDeclareConfigSyncChannel syncChannel = (FpyDeclareConfigSyncChannel)evt.getEventData();
                    if(syncChannel == null) return;
                    // Successes are written before failures, each with its own load and save.
                    updateDeclareConfigSyncStatus(syncChannel.getSendSuccess(), "1");
                    updateDeclareConfigSyncStatus(syncChannel.getSendFail(), "2");
                }
            }
        };
    }

    /**
     * 根据ids,更新单据相应的税种认定同步状态
     * @param declareConfigIds 税种认定集合
     * @param status 同步状态  1 同步成功,2 同步失败,3 可同步
     */
    private static void updateDeclareConfigSyncStatus(List<Long> declareConfigIds, String status){
        //1更新普通税种认定单据
        List<DynamicObject> list = new ArrayList<>(10);
        // Only the fields needed for the check, the update and the billno link are loaded.
        DynamicObject[] dyns = BusinessDataServiceHelper.load("tsate_declare_config",
                "id,billno,syncstatus,modifytime",
                new QFilter[]{new QFilter("id", "in",declareConfigIds)}
        );
        for (DynamicObject dyn :dyns){
            String originSyncStatus = dyn.getString("syncstatus");
            // Records already at the target status are skipped, so a repeat call saves nothing and
            // leaves their modifytime alone.
            if(!originSyncStatus.equals(status)){
                dyn.set("syncstatus", status);
                dyn.set("modifytime", new Date());
                list.add(dyn);
            }
        }
        if(list.size() >0){
            // The save runs only when at least one record changed.
            SaveServiceHelper.update(list.toArray(new DynamicObject[0]));
        }

        //2更新税种统一认证单据
        List<DynamicObject> configalllist = new ArrayList<>(10);
        // Linked records are found through the billno of the configs that actually loaded, so ids
        // that load nothing add no numbers. For example, configs with bills X and Y select
        // tsate_declare_config_all records numbered X and Y.
        List<String> billnos = Arrays.stream(dyns).map(d->{return d.getString("billno");}).collect(Collectors.toList());
        DynamicObject[] configallDyns = BusinessDataServiceHelper.load("tsate_declare_config_all",
                "id,number,syncstatus,modifytime",
                new QFilter[]{new QFilter("number", "in",billnos)});
        for (DynamicObject dyn :configallDyns){
            String originSyncStatus = dyn.getString("syncstatus");
            // The same skip rule applies here to the linked records, with the same status value.
            if(!originSyncStatus.equals(status)){
                dyn.set("syncstatus", status);
                dyn.set("modifytime", new Date());
                configalllist.add(dyn);
            }
        }
        if(configalllist.size() >0){
            SaveServiceHelper.update(configalllist.toArray(new DynamicObject[0]));
        }
    }

}
