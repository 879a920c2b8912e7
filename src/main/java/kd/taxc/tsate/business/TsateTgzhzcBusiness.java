/*
 * Static helpers for a registration wizard page whose steps are shown as tabs. It opens child
 * forms inside a tab container, moves the parent's wizard step and tab, normalises and checks
 * phone numbers, gates the channel, and shows operation errors. It also starts a realtime
 * background job and maps locked object ids to the name of the user holding the lock.
 */
package kd.taxc.tsate.business;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.container.Wizard;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class TsateTgzhzcBusiness {

    /**
     * Maps a tab key to its wizard step index. For a key that is not listed, the lookup yields
     * null.
     */
    private static final Map<String,Integer> TAB_STEP_MAP = new HashMap<>();

    private final static String SEPARATOR = System.getProperty("line.separator");

    static {
        TAB_STEP_MAP.put("registe",0);
        TAB_STEP_MAP.put("dlsj",1);
        TAB_STEP_MAP.put("tjtgzh",2);
        TAB_STEP_MAP.put("tjyz",3);
    }

    /**
     * The new form is shown inside the container named tbName, and it receives a copy of the
     * calling view's custom parameters, so a step page sees the same parameters as the page that
     * opened it.
     */
    public static  void showForm(IFormView view, String pageName,String tbName) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getPageId();
        parameter.setFormId(pageName);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(tbName);
        FormShowParameter upStepParameter = view.getFormShowParameter();
        parameter.getCustomParams().putAll(upStepParameter.getCustomParams());
        view.showForm(parameter);
    }

    /**
     * Works on the parent view's "wizardap" wizard and "tabap" tab. For example, tbName "dlsj"
     * sets step 1 with status "process" and activates the "dlsj" tab. sendFormAction is needed so
     * that changes made on the parent from this child view reach the client.
     */
    public static void subPageShowForm(IFormView view,String tbName) {
        //返回提示
        LocaleString saveMsg = new LocaleString(ResManager.loadKDString("验证成功，将自动跳转至下一步。","TaxDeclareEditPlugin_5","taxc-bdtaxr-common"));
        view.showLoading(saveMsg, 500);
        Wizard wizard = (Wizard)view.getParentView().getControl("wizardap");
        Map<String,Object> currentStepMap = new HashMap<>();
        currentStepMap.put("currentStep",TAB_STEP_MAP.get(tbName));
        currentStepMap.put("currentStatus","process");
        wizard.setWizardCurrentStep(currentStepMap);
        Tab tab = (Tab)view.getParentView().getControl("tabap");
        tab.activeTab(tbName);
        view.sendFormAction(view.getParentView());
    }

    /**
     * Same step update as above, but on this view's own wizard, with a status chosen by the
     * caller.
     */
    public static void setProcessStatus(IFormView view,int currentStep,String processStatus) {
        Wizard wizard = (Wizard)view.getControl("wizardap");
        Map<String,Object> currentStepMap = new HashMap<>();
        currentStepMap.put("currentStep",currentStep);
        currentStepMap.put("currentStatus",processStatus);
        wizard.setWizardCurrentStep(currentStepMap);
    }

    /**
     * Every "+86-" in the string is removed, and what is left must be exactly 11 digits. A blank
     * or null input is rejected. So "+86-" followed by 11 digits passes, while 10 digits, spaces
     * or dashes fail.
     */
    public static boolean validatePhoneNumber(String phoneNumber){
        if(StringUtil.isBlank(phoneNumber)){
            return false;
        }
        if(phoneNumber.startsWith("+86-")){
            phoneNumber = phoneNumber.replace("+86-","");
        }
        return phoneNumber.matches("^\\d{11}$");

    }

    public static String resetPhoneNumber(String phoneNumber){
        // A null or blank value is returned unchanged.
        if(StringUtil.isNotBlank(phoneNumber) && phoneNumber.startsWith("+86-")){
            phoneNumber = phoneNumber.replace("+86-","");
        }
        return phoneNumber;
    }


    /**
     * Only the channel value "qxy" passes. Any other value fails with code "channel_error" and a
     * message that includes channelName.
     */
    public static TaxResult validateRedistTgzhChannel(String channel, String channelName){
        if (!"qxy".equals(channel)) {
            String msg = String.format(ResManager.loadKDString("‘%s’还未支持绑定托管账号，敬请期待！", "TsateTgzhzcBusiness_0", "taxc-tsate-business"), channelName);
            return new TaxResult(false, "channel_error", msg,null);
        }
        return new TaxResult(true,"success",null,null);
    }

    /**
     * 给操作结果信息赋值
     *
     * @param view
     * @param opResult
     */
    public static void setMessage(IFormView view, OperationResult opResult) {
        // With no errors nothing is shown. A single error appears as a notification. Several
        // errors are joined with the platform line separator and shown as one failed operation
        // result after the view's show type is set to Modal.
        if (opResult == null) {
            return;
        }
        List<IOperateInfo> errorInfoes = opResult.getAllErrorOrValidateInfo();
        if (CollectionUtils.isNotEmpty(errorInfoes)) {
            if (errorInfoes.size() == 1) {
                view.showErrorNotification(errorInfoes.get(0).getMessage());
            } else {
                StringBuilder msg = new StringBuilder();
                for (IOperateInfo info : errorInfoes) {
                    msg.append(info.getMessage()).append(SEPARATOR);
                }
                view.getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
                OperationResult operationResult = new OperationResult();
                operationResult.setSuccess(false);
                operationResult.setMessage(msg.toString());
                view.showOperationResult(operationResult);
            }
        }
    }

    /**
     * 启动任务
     * @param appId
     * @param taskClass
     * @param customParams
     * @return
     */
    public static String dispatch(String appId, Class<?> taskClass,Map<String,Object> customParams) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(appId);
        jobInfo.setJobType(JobType.REALTIME);// 立即执行
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname(taskClass.getName());

        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setRunConcurrently(false);// 不允许多实例任务
        jobInfo.setRunByLang(RequestContext.get().getLang());
        Map<String, Object> jobParams = new HashMap<>(16);
        jobParams.put("jobId", jobInfo.getId());
        jobInfo.setParams(jobParams);
        if(customParams !=null && !customParams.isEmpty()) {
            jobParams.putAll(customParams);
        }
        return JobClient.dispatch(jobInfo);
    }

    public static Map<Long, String> getMutexMap(Set<String> idList) {
        // Reads the lock records for the given object ids. A null result gives an empty map.
        DynamicObjectCollection mutexCollection = QueryServiceHelper.query("bos_datalock", "objectid,user.name", new QFilter[]{new QFilter("objectid", QCP.in, idList)});
        if (mutexCollection == null){
            return new HashMap<>(0);
        }
        // Each objectid is parsed as a Long, so a value that is not numeric throws. If the same
        // object has more than one lock row, the first user name is kept.
        return mutexCollection.stream().collect(Collectors.toMap(e -> Long.valueOf(e.getString("objectid")) , e -> e.getString("user.name") , (k, v) -> k));
    }
}
