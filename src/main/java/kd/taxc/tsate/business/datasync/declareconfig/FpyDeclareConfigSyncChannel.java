/*
 * Pushes a batch of declare-config records to the "imc"/"bdm" service
 * AllEleAccountSyncServiceImpl.syncAccount through DispatchServiceHelper, then sorts the batch's
 * config ids into a success list or a failure list. send reads the ids from the
 * DeclareConfigContext given earlier through setContext. It turns the SyncData into an accountList
 * request with translateData and writes an API log from a copy that maskSecrets has masked. It
 * then adds all ids to one of the two lists. translateData resolves each account's area through a
 * built-in table of tax office ids, and its role through a fixed code map.
 */
package kd.taxc.tsate.business.datasync.declareconfig;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.tsate.business.config.TsateCommonConfig;
import kd.taxc.tsate.business.datasync.ISyncChannel;
import kd.taxc.tsate.business.datasync.SyncContext;
import kd.taxc.tsate.business.datasync.SyncData;
import kd.taxc.tsate.business.log.ApiLog;
import kd.taxc.tsate.business.log.ApiLogService;
import kd.taxc.tsate.business.log.LogCfgEnum;

public class FpyDeclareConfigSyncChannel implements ISyncChannel {

    private static Log logger = LogFactory.getLog(FpyDeclareConfigSyncChannel.class);

    /**
     * Ids of configs whose batch got errcode "0000". The list is never cleared, so repeated send
     * calls on one instance keep appending to it.
     */
    private List<Long> sendSuccess = new ArrayList<>(10);
    /**
     * Ids of configs whose batch failed for any reason. Like sendSuccess, this list only grows.
     */
    private List<Long> sendFail = new ArrayList<>(10);
    /**
     * Must be set through setContext before send, which casts it to DeclareConfigContext. A null
     * context or another context type makes send throw before any id is recorded.
     */
    private SyncContext ctx;

    @Override
    public boolean send(SyncData data) {
        logger.info("开始同步数据");
        //同步数据不调用 wabapi 直接调用客户代码
        DeclareConfigContext ctx = (DeclareConfigContext)getContext();
        // The ids come from the context's target objects, not from the request data, and this
        // whole list is what lands in sendSuccess or sendFail.
        List<Long> sentIds = ctx.getTargetDyns().stream().map(d -> d.getLong("id")).collect(Collectors.toList());
        //加工数据
        JSONObject fpyjson = translateData(data);
        try {
            // The request object is the single argument. A result that is not a JSONObject makes
            // the cast throw, and the batch is then counted as failed.
            JSONObject resp = (JSONObject)DispatchServiceHelper.invokeBizService("imc",
                "bdm",
                    "AllEleAccountSyncServiceImpl",
                    "syncAccount",
                    new Object[]{fpyjson});
            //写接口调用日志，密码与密钥不写入日志
            ApiLog log = ApiLogService.genLog(LogCfgEnum.DECLARECONFIG_SYNC_FPY,
                        "sync log",
                        "AllEleAccountSyncServiceImpl.syncAccount",
                            maskSecrets(fpyjson).toJSONString(),
                            resp == null ? null : resp.toJSONString(),
                            null);
            // Log writing sits inside the try, so an exception while writing the log also counts
            // the batch as failed.
            ApiLogService.writeLog(log);
            //解析返回结果
            if (resp != null) {
                // A missing errcode gives null, which fails the check below just like any other
                // code.
                String errocode = resp.getString("errcode");
                if("0000".equals(errocode)){
                    // One request carries the whole batch and the reply has a single errcode, so
                    // every config in the request shares its outcome, and only "0000" means success.
                    this.sendSuccess.addAll(sentIds);
                    return true;
                } else{
                    // Non-success replies are only logged here; their ids fall through to sendFail
                    // below.
                    logger.error(resp.toJSONString());
                }
            }
        }catch (Exception e){
            logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        // Reached on a null reply, on any errcode other than "0000", or on a caught exception.
        // Every id of the batch is marked failed.
        this.sendFail.addAll(sentIds);
        return false;
    }

    /**
     * 复制请求报文并隐藏账号密码与应用密钥，用于写日志
     */
    private JSONObject maskSecrets(JSONObject fpyjson){
        // A serialize-and-parse round trip gives a separate copy, so masking leaves the request
        // object that was already sent unchanged.
        JSONObject masked = JSONObject.parseObject(fpyjson.toJSONString());
        JSONArray accounts = masked.getJSONArray("accountList");
        if (accounts != null) {
            for (int i = 0; i < accounts.size(); i++) {
                JSONObject account = accounts.getJSONObject(i);
                // A key is masked only when it is present, even if its value is null. Absent keys
                // stay absent.
                if (account.containsKey("password")) {
                    account.put("password", "******");
                }
                if (account.containsKey("appSecret")) {
                    account.put("appSecret", "******");
                }
            }
        }
        return masked;
    }

    private JSONObject translateData(SyncData syncData){
        JSONObject fpyData = new JSONObject();
        // On the new, empty object, computeIfAbsent just creates the accountList array and returns
        // it to be filled.
        JSONArray accountList = (JSONArray)fpyData.computeIfAbsent("accountList", k -> new JSONArray());
        // The data must be a Map that holds listData plus the batch-level qxyappkey and
        // qxyappsecret.
        Map datamap = (Map)syncData.getData();

        List<Map> listData = (List<Map>)datamap.get("listData");
        // Both lookup tables are built once per request and reused for every account.
        List<String[]> mapinfo = mapInfo();

        Map<String, String> taxToFpTaxRoel = getTaxToFpTaxrole();

        TsateCommonConfig tsateCfg = new TsateCommonConfig();

        for (int i = 0; i< listData.size(); i++){
            Map itemJ = listData.get(i);
            JSONObject accountItem = new JSONObject();
            accountItem.put("taxNo", itemJ.get("nsrsbh"));
            // index is the account's position in listData, starting at 0.
            accountItem.put("index", i);
            accountItem.put("account", itemJ.get("taxmanname"));
            accountItem.put("password", itemJ.get("taxmanpassword"));
            accountItem.put("defaultAccountType", "4");
            String  taxLoginType = (String)itemJ.get("logintype");
            // Only login type "3" is passed through. Any other value, including null, becomes "0";
            // for example "1" gives "0".
            accountItem.put("loginType", "3".equals(taxLoginType) ? "3" : "0");

            //匹配城市区域
            Long taxorgan = (Long)itemJ.get("taxorgan");

            // The tax organ is resolved to its top tax office through TsateCommonConfig, and that
            // office id picks the cityName. An office id that has no entry in mapInfo yields null.
            Long topOfficeId = tsateCfg.getTopTaxofficeId(taxorgan);
            accountItem.put("cityName", getFpyAreaByTaxofficeId(mapinfo,topOfficeId));

            // dlsf is looked up by its string value, so "2" gives "01". An unmapped code, or a
            // value that is not an equal String, leaves etaxRoleType null.
            accountItem.put("etaxRoleType", taxToFpTaxRoel.get(itemJ.get("dlsf")));

            // The key and secret are the same for every account because they come from the batch
            // map, not from the row.
            accountItem.put("appKey", datamap.get("qxyappkey"));
            accountItem.put("appSecret", datamap.get("qxyappsecret"));
            accountItem.put("sourceSystem", "5");
            accountList.add(accountItem);
        }

        return fpyData;
    }

    @Override
    public SyncContext getContext() {
        return this.ctx;
    }

    @Override
    public void setContext(SyncContext ctx) {
        this.ctx = ctx;
    }

    private Map<String, String> getTaxToFpTaxrole(){
        Map<String, String> taxToFp = new HashMap<>(16);
        taxToFp.put("2", "01");    //法定代表人或财务负责人
        taxToFp.put("0", "02");    //办税员
        taxToFp.put("1", "03");    //文员
        taxToFp.put("7", "05");    //开票员
        taxToFp.put("10", "07"); //社保经办人
        taxToFp.put("8", "08");    //电子备案登记员
        taxToFp.put("6", "09");    //纳税人自然人
        taxToFp.put("9", "10"); //委托代理人
        taxToFp.put("3", "11");    //中介代理人
        taxToFp.put("5", "12");    //法定代表人身份证托管人
        return taxToFp;
    }

    /**
     * Scans the entries in order and returns the decoded third element of the first entry whose
     * first element equals the office id as text. The second element is not used. A null id
     * becomes "null", which matches no entry, so the result is null.
     */
    private String getFpyAreaByTaxofficeId(List<String[]> mapInfo, Long taxofficeId){
        String fpyArea = null;
        for (String[] info:mapInfo){
            // Each entry's third element is Base64-decoded as UTF-8 before the comparison, so
            // entries that don't match are decoded too.
            fpyArea = new String(Base64.getDecoder().decode(info[2]), Charset.forName("UTF-8"));
            String officeId = info[0];
            if (officeId.equals( taxofficeId + "")){
                return fpyArea;
            }
        }
        return null;
    }
    /**
     * 税务所id、对应方票云id、base64编码的城市名称
     */
    private List<String[]> mapInfo(){
        // Lookups compare only the first element, so several office ids can point to the same
        // second and third values, as two rows here do.
        List<String[]> relationList = new ArrayList<>(60);
        relationList.add(new String[]{"1130334442531851264","1764526641931037696","5aSn6L+e"});
        relationList.add(new String[]{"1130336972275976192","1764526642694401024","5rex5Zyz"});
        relationList.add(new String[]{"1130337271422126080","1764526642434354176","6Z2S5bKb"});
        relationList.add(new String[]{"1130337473839238144","1764526642207861760","5a6B5rOi"});
        relationList.add(new String[]{"1130337642097937408","1764526642274970624","56aP5bu6"});
        relationList.add(new String[]{"1010868748401298498","1764526641972980736","5ZCJ5p6X"});
        relationList.add(new String[]{"1010868748401298510","1764526642014923776","6buR6b6Z5rGf"});
        relationList.add(new String[]{"1010868748401298526","1764526642073644032","5LiK5rW3"});
        relationList.add(new String[]{"1010868748401298433","1764526641612270592","5YyX5Lqs"});
        relationList.add(new String[]{"1010868748401298435","1764526641721322496","5aSp5rSl"});
        relationList.add(new String[]{"1010868748401298437","1764526641771654144","5rKz5YyX"});
        relationList.add(new String[]{"1010868748401298528","1764526642123975680","5rGf6IuP"});
        relationList.add(new String[]{"1010868748401298555","1764526642174307328","5rWZ5rGf"});
        relationList.add(new String[]{"1010868748401298450","1764526643088665600","5bGx6KW/"});
        relationList.add(new String[]{"1010868748401298466","1764526641830374400","5YaF6JKZ5Y+k"});
        relationList.add(new String[]{"1010868748409687045","1764526642241416192","5a6J5b69"});
        relationList.add(new String[]{"1010868748409687073","1764526642274970624","56aP5bu6"});
        relationList.add(new String[]{"1010868748409687084","1764526642350468096","5rGf6KW/"});
        relationList.add(new String[]{"1010868748409687098","1764526642384022528","5bGx5Lic"});
        relationList.add(new String[]{"1010868748409687118","1764526642476297216","5rKz5Y2X"});
        relationList.add(new String[]{"1010868748409687144","1764526642543406080","5rmW5YyX"});
        relationList.add(new String[]{"1010868748409687208","1764526642744732672","5bm/6KW/"});
        relationList.add(new String[]{"1010868748409687225","1764526642795064320","5rW35Y2X"});
        relationList.add(new String[]{"1010868748409687251","1764526642845395968","6YeN5bqG"});
        relationList.add(new String[]{"1010868748409687253","1764526642887339008","5Zub5bed"});
        relationList.add(new String[]{"1010868748409687164","1764526642593737728","5rmW5Y2X"});
        relationList.add(new String[]{"1010868748409687185","1764526642644069376","5bm/5Lic"});
        relationList.add(new String[]{"1010868748409687383","1764526643306769408","5paw55aG"});
        relationList.add(new String[]{"1010868748409687282","1764526642937670656","6LS15bee"});
        relationList.add(new String[]{"1010868748409687295","1764526642988002304","5LqR5Y2X"});
        relationList.add(new String[]{"1010868748409687313","1765848554691425280","6KW/6JeP"});
        relationList.add(new String[]{"1010868748409687328","1764526643046722560","6ZmV6KW/"});
        relationList.add(new String[]{"1010868748409687344","1764526643147385856","55SY6IKD"});
        relationList.add(new String[]{"1010868748409687362","1764526643206106112","6Z2S5rW3"});
        relationList.add(new String[]{"1010868748409687373","1764526643256437760","5a6B5aSP"});
        relationList.add(new String[]{"1010868748401298482","1764526641889094656","6L695a6B"});
        return relationList;
    }

    /**
     * Returns the live list, not a copy, so callers also see ids added by later send calls.
     */
    public List<Long> getSendSuccess() {
        return sendSuccess;
    }

    /**
     * Returns the live list, as getSendSuccess does. The afterSync listener reads it to mark
     * failures.
     */
    public List<Long> getSendFail() {
        return sendFail;
    }
}
