/*
 * Turns raw CMS customs-declaration query results into system declaration maps, then saves them.
 * dataConvert takes the DecData of each item, renders it through the task's business template,
 * parses the XML output into a list of maps, and then rewrites fields in place with dealBgds and
 * dealGoods. saveData sends the converted list to the tdm ExportDeclarationMService in a single
 * call. It counts the successful saves and joins the distinct failure messages into the result.
 */
package kd.taxc.tsate.business.exportdeclaration.cms;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.utils.date.DateUtils;
import kd.taxc.tsate.business.exportdeclaration.AbstractExportDeclarationInputDataHandlerService;
import kd.taxc.tsate.business.vmtemplate.VmTemplateUtils;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.task.exportdeclaration.ExportDeclarationTaskVo;
import kd.taxc.tsate.common.util.XmlUtil;

public class CmsInputDataHandlerService extends AbstractExportDeclarationInputDataHandlerService {

    private static final Log logger = LogFactory.getLog(CmsInputDataHandlerService.class);

    private static final String KEY_ORG = "org";

    //报关单数据映射
    private static void dealBgds(Map<String, Object> bgdMap, Map<String, Object> customeParams){
        dealFilds(bgdMap, "declarationdate", bgdvalue-> DateUtils.stringToDate(parseDateStr((String)bgdvalue, new SimpleDateFormat("yyyyMMdd"), new SimpleDateFormat("yyyy-MM-dd"))));
        dealFilds(bgdMap, "exportdate", bgdvalue->DateUtils.stringToDate(parseDateStr((String)bgdvalue, new SimpleDateFormat("yyyyMMdd"), new SimpleDateFormat("yyyy-MM-dd"))));
        dealFilds(bgdMap, KEY_ORG, bgdvalue-> customeParams.get(KEY_ORG));
        dealFilds(bgdMap, "consignor", bgdvalue->BgdHelper.getOrgByFirmName((String)bgdvalue));
        dealFilds(bgdMap, "consignee", bgdvalue->BgdHelper.getCustomerByName((String)bgdvalue));
        dealFilds(bgdMap, "premiumcurrency", bgdvalue->BgdHelper.getCurrency((String)bgdvalue));
        dealFilds(bgdMap, "sundrycurrency", bgdvalue->BgdHelper.getCurrency((String)bgdvalue));
        dealFilds(bgdMap, "freightcurrency", bgdvalue->BgdHelper.getCurrency((String)bgdvalue));
        dealFilds(bgdMap, "supervision", bgdvalue->BgdHelper.getSupervision((String)bgdvalue));
    }

    /**
     * Each distinct message of a failed entry is reported once. Messages of saved entries are not
     * recorded, so a failure sharing one is still reported.
     */
    private static StringBuilder getErro(List<Map<String, Object>> saveInfos){
        StringBuilder err = new StringBuilder();
        Set<String> errSet = new HashSet<>(16);
        for(Map<String, Object> info : saveInfos){
            Boolean success = (Boolean)info.get("success");
            String billNo = (String)info.get("billNo");
            String msg = (String)info.get("msg");
            if(success != null && !success && errSet.add(msg)){
                if(err.length() > 0){
                    err.append(",");
                }
                // Entries are joined as billNo:msg with commas, for example "A1:dup,B2:bad".
                err.append(billNo).append(":").append(msg);
            }
        }
        return err;
    }

    private static List<Map<String, Object>> formatReqData(List<Map> reqData){
        List<Map<String, Object>> target = new ArrayList<>(10);
        // Items without DecData are logged with their Message and skipped. If every item is
        // skipped, dataConvert reports that no declaration data was found.
        for(Map<String, Object> item : reqData){
            Map<String, Object> decData = (Map<String, Object>)item.get("DecData");
            if(decData == null){
                logger.info("formatReqData未获取到报关单数据：" + item.get("Message"));
                continue;
            }
            target.add(decData);
        }
        return target;
    }

    private static List<Map<String, Object>> transferData(Map<String, Object> map, ExportDeclarationTaskVo vo){
        // The map passed in holds the extracted declarations under the key bgdlist, which the
        // template reads. The parsed XML is cast directly to a list of maps.
        String data = VmTemplateUtils.generateFromTemplate(VmTemplateUtils.getBusniessTemlatePathByTaskVo(vo), map);
        return (List<Map<String, Object>>) XmlUtil.parseXmlString(data);
    }

    //一些需要额外处理的地方
    private static boolean extralDeal(List<Map<String, Object>> list, Map<String, Object> customeParams){
        // dealBgds must run before the goods loop, because dealGoods reads declarationdate as a
        // Date that dealBgds has only just converted from its string form.
        for(Map<String, Object> bgd : list){
            dealBgds(bgd, customeParams);
            List<Map<String, Object>> goodsList = (List<Map<String, Object>>) bgd.get("entryentity");
            if(goodsList != null){
                for(Map<String, Object> goods : goodsList){
                    dealGoods(goods, bgd, customeParams);
                }
            }
        }
        return true;
    }

    public static String parseDateStr(String inputDateStr, SimpleDateFormat inputFormat, SimpleDateFormat outputFormat) {
        // With empty input or a missing format, the input comes back unchanged.
        if (StringUtils.isEmpty(inputDateStr) || inputFormat == null || outputFormat == null) {
            return inputDateStr;
        }
        // Strict parsing rejects out-of-range parts, such as a month of 13, instead of rolling
        // them into the next year.
        inputFormat.setLenient(false);
        try {
            Date date = inputFormat.parse(inputDateStr);
            return outputFormat.format(date);
        } catch (ParseException e) {
            // On a parse failure the original string is returned as-is, so the caller's
            // stringToDate receives the raw value.
            logger.info("error msg:{}", ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return inputDateStr;
    }

    @Override
    public TaxResult<List<Map<String, Object>>> dataConvert(List rawData, ExportDeclarationTaskVo vo) {
        List<Map> bgdList = rawData;
        Map<String, Object> originData = new HashMap<>(4);
        List<Map<String, Object>> formattedReqData = formatReqData(bgdList);
        if(formattedReqData == null || formattedReqData.isEmpty()){
            TaxResult<List<Map<String, Object>>> failedResult = new TaxResult<>();
            failedResult.setSuccess(false);
            failedResult.setMessage(ResManager.loadKDString("接口未查询到报关单数据。", "CmsInputDataHandlerService_1", "taxc-tsate-business"));
            return failedResult;
        }
        // The list is wrapped under bgdlist because the template expects a map.
        originData.put("bgdlist", formattedReqData);
        // transferData runs outside the try, so template or XML errors propagate to the caller
        // instead of becoming a failed TaxResult.
        List<Map<String, Object>> listMap = transferData(originData, vo);
        try {
            Map<String, Object> customeParams = new HashMap<>(4);
            customeParams.put(KEY_ORG, vo.getOrgId());
            // extralDeal mutates listMap in place. Any lookup exception turns into a failed result
            // carrying the exception's message.
            extralDeal(listMap, customeParams);
        }catch (Exception e){
            TaxResult<List<Map<String, Object>>> failedResult = new TaxResult<>();
            failedResult.setSuccess(false);
            failedResult.setMessage(e.getMessage());
            return failedResult;
        }

        return new TaxResult<>(listMap);
    }

    //商品明细字段映射
    private static void dealGoods(Map<String, Object> goodsMap, Map<String, Object> bgdMap, Map<String, Object> customeParams){
        dealFilds(goodsMap, "firstunit", bgdvalue->BgdHelper.getUnit(SupplierEnum.CMS, (String)bgdvalue));
        dealFilds(goodsMap, "secondunit", bgdvalue->BgdHelper.getUnit(SupplierEnum.CMS, (String)bgdvalue));
        dealFilds(goodsMap, "tradeunit", bgdvalue->BgdHelper.getUnit(SupplierEnum.CMS, (String)bgdvalue));
        dealFilds(goodsMap, "tradecurrency", bgdvalue->BgdHelper.getCurrency((String)bgdvalue));
        // This is already a Date here, because extralDeal calls dealBgds first. The HS code lookup
        // is resolved against the declaration date.
        Date sbrq = (Date) bgdMap.get("declarationdate");
        dealFilds(goodsMap, "hscode", bgdvalue->BgdHelper.getGoods(sbrq, (String)bgdvalue));
        // A one-character item number is left-padded with zero, so "5" becomes "05". Longer or
        // empty values pass through unchanged.
        dealFilds(goodsMap, "itemno", bgdvalue->{if(StringUtils.isNotEmpty((String)bgdvalue) && ((String)bgdvalue).length() == 1){
            return "0" + bgdvalue;
        }else{return bgdvalue;}});
        // The unwritten-off quantity starts as the raw trade quantity.
        dealFilds(goodsMap, "unwriteoffqty", bgdvalue->goodsMap.get("tradeqty"));
        dealFilds(goodsMap, "datasource", bgdvalue->"3");
    }

    /**
     * The function receives the current value, which is null when the key is missing. Its result
     * always replaces that value, including null.
     */
    private static void dealFilds(Map<String, Object> map, String key, Function fun){
        Object dzbgdValue = map.get(key);
        Object kdValue = fun.apply(dzbgdValue);
        map.put(key, kdValue);
    }

    private static void saveByIsc(List<Map<String, Object>> bgdList, List<Map<String, Object>> saveInfo){
        // A single remote call saves the whole list. Each returned map is expected to carry
        // success, billNo and msg.
        List<Map<String, Object>> saveResult = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("taxc", "tdm",
                "ExportDeclarationMService", "saveByIsc", new Object[]{bgdList});
        saveInfo.addAll(saveResult);
    }

    @Override
    public TaxResult saveData(List convertData, ExportDeclarationTaskVo vo) {
        List<Map<String, Object>> listMap = convertData;
        Integer successSize = 0;
        // An empty input is a failure with a saved count of 0.
        if(listMap == null || listMap.isEmpty()){
            TaxResult result = new TaxResult();
            result.setSuccess(false);
            result.setData(successSize);
            result.setMessage(ResManager.loadKDString("无出口报关单数据可进行保存。", "CmsInputDataHandlerService_0", "taxc-tsate-business"));
            return result;
        }

        List<Map<String, Object>> saveInfos = new ArrayList<>(10);
        saveByIsc(listMap, saveInfos);

        StringBuilder erro = getErro(saveInfos);
        for(Map<String, Object> info : saveInfos){
            Boolean success = (Boolean)info.get("success");
            if(success != null && success){
                successSize++;
            }
        }
        TaxResult result = new TaxResult();
        result.setData(successSize);
        // Any failure marks the whole result unsuccessful, but the data still holds the number
        // that did save, so a partial save reports, for example, 3 saved with success false.
        if(erro.length() > 0){
            result.setSuccess(false);
            result.setMessage(erro.toString());
        }else{
            result.setSuccess(true);
        }
        return result;
    }

}
