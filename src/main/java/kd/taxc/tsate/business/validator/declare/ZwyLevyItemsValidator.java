/*
 * Checks declarations that go through the ZWY channel when the tax system id is null, 0 or 1, and
 * fails any declaration whose form, period or items that channel cannot take. A general table
 * (qtsf_tysbb) and a non-tax general table (qtsf_fsstysbb) first look up the latest earlier
 * water-fund filing to decide which table may still carry the water fund. Each table's declared
 * item names must then fit its allowed name set. Items the taxpayer has configured for the same
 * period must also be declared together. The disability fund must span 12 months, and the culture
 * fee must span 1 or 3 months and cover one item other than 娱乐业. The allowed name sets are
 * instance state: a call may remove the water fund from one of them, and the next call adds it
 * back before any check runs.
 */
package kd.taxc.tsate.business.validator.declare;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tsate.business.TctbTaxMainBusiness;
import kd.taxc.tsate.business.TsateChannelBusiness;
import kd.taxc.tsate.business.TsateTysbbBussniess;
import kd.taxc.tsate.business.TsateZspmAndZsxmBusiness;
import kd.taxc.tsate.business.validator.bean.DeclareValidateInfo;
import kd.taxc.tsate.business.validator.context.DeclareValidatorContext;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.TaxEnum;

/**
 * 税费附加相关申报表申报，支持类型校验
 *
 */
public class ZwyLevyItemsValidator extends AbstractDeclareValidator {

    /**
     * Declaration types routed to the general-table branch, which also triggers the water-fund
     * history lookup.
     */
    private Set<DeclareTypeEnum> supportDeclareType1 = new HashSet<>(4);//通用申报表，用于判断地方水利建设基金的申报类型
    /**
     * Declaration types routed to the non-tax general-table branch; the water-fund lookup runs for
     * these too.
     */
    private Set<DeclareTypeEnum> supportDeclareType2 = new HashSet<>(4);//非税收入，用于判断地方水利建设基金、城镇垃圾处理费的申报类型
    /**
     * Declaration types that must cover a 12-month span.
     */
    private Set<DeclareTypeEnum> supportDeclareType3 = new HashSet<>(4);//残疾人就业保障金申报表
    /**
     * Declaration types that must span 1 or 3 months and pass the collect-item check.
     */
    private Set<DeclareTypeEnum> supportDeclareType4 = new HashSet<>(4);//文化事业建设费申报表
    private Set<TaxEnum> supportZspmsTaxType1 = new HashSet<>(4);//支持同一期限的征收品目    
    /**
     * The names must match the item names returned per sub-table and TaxEnum names. doValidate
     * may remove the water fund for one declaration; it is put back at the start of each call.
     */
    Set<String> supportZspmsTaxName1 = new HashSet<>(8); //支持同一期限的征收品目名称
    private Set<TaxEnum> supportZspmsTaxType2 = new HashSet<>(4);//支持同一期限的征收品目    
    /**
     * Same rules as supportZspmsTaxName1: names are matched against declared item names, and
     * the water fund is put back at the start of each call.
     */
    Set<String> supportZspmsTaxName2 = new HashSet<>(8); //支持同一期限的征收品目名称
	
	/**
	 * Each declaration-type set holds one enum constant, so a branch matches a single template
	 * type.
	 */
	public ZwyLevyItemsValidator() {
	    supportDeclareType1.add(DeclareTypeEnum.QTSF_TYSBB);
	    supportDeclareType2.add(DeclareTypeEnum.QTSF_FSSTYSBB);
	    supportDeclareType3.add(DeclareTypeEnum.TOTF_CJRJYBZJ);
	    supportDeclareType4.add(DeclareTypeEnum.WHSYJSF);
	    supportZspmsTaxType1.add(TaxEnum.GHJF);//工会经费
	    supportZspmsTaxType1.add(TaxEnum.GHCBJ);//工会筹备金
	    supportZspmsTaxType1.add(TaxEnum.DFSLjsJJ);//地方水利建设基金
	    supportZspmsTaxType2.add(TaxEnum.CZLJCLF);//城镇垃圾处理费
	    supportZspmsTaxType2.add(TaxEnum.DFSLjsJJ);//地方水利建设基金
	    
	    supportZspmsTaxName1.add("工会经费");
	    supportZspmsTaxName1.add("工会筹备金");
	    supportZspmsTaxName1.add("地方水利建设基金");
	    supportZspmsTaxName2.add("地方水利建设基金");
	    supportZspmsTaxName2.add("城镇垃圾处理费");
	}
	
	@Override
	protected DeclareValidateInfo doValidate(DynamicObject declare, DeclareValidatorContext ctx) {
	    
	    DeclareValidateInfo validateInfo = new DeclareValidateInfo();
        // Re-adds the water fund that an earlier call may have removed from either set. Without
        // this, one declaration's history would narrow the allowed items for every later
        // declaration checked by this instance.
        supportZspmsTaxName1.add("地方水利建设基金");
        supportZspmsTaxName2.add("地方水利建设基金");
        Long sbbid = declare.getLong("id");
        validateInfo.setSbbId(sbbid);
	    
        Long taxsysId = declare.getLong("taxsystem.id");
        // Only tax system ids null, 1 or 0 are checked; any other id returns the info with only
        // the id set.
        if (null == taxsysId || 1L == taxsysId || 0L == taxsysId) {
            Long orgId = declare.getLong("org.id");
            String nsrsbh = declare.getString("nsrsbh");
            Long taxTypeId = declare.getLong("taxauthority.id");
	        String declareTypeCode = declare.getString("templatetype.id");//申报类型
	        
	        Map<Long, SupplierEnum> declareChannels = TsateChannelBusiness.getDeclareChannelByCommonConfig(Collections.singletonList(declare));
	        SupplierEnum supplier = declareChannels.get(sbbid);
	        // The default general-table message; branches below overwrite errorMsg before they
	        // fail.
	        String errorMsg = String.format(ResManager.loadKDString("账无忧通道的通用申报表暂只支持直连申报工会经费、工会筹备金与地方水利建设基金，请调整申报表后再申报。明细：%1$s不符合。",
	            "ZWYLevyItemsValidator_0", "taxc-tsate-business"), declare.getString("nsrmc"));
	        // The month difference picks the period key further down (1 month, 3 season, 6
	        // halfyear, 12 year) and drives the span rules for the disability fund and culture fee
	        // branches.
	        int monthSpan = DateUtils.getMonthDiff(declare.getDate("skssqq"),declare.getDate("skssqz"));
	        // Declarations on any other channel skip all checks and return the info with only the
	        // id set.
	        if(supplier == SupplierEnum.ZWY) {
	            DeclareTypeEnum declareType = DeclareTypeEnum.valueOfCode(declareTypeCode);
	            // Stays true when no earlier water-fund filing exists, or when the latest one was
	            // on the general table. It turns false only when the latest one was on another
	            // table type.
	            boolean zspmxz = true;
	            if(supportDeclareType1.contains(declareType) || supportDeclareType2.contains(declareType)) {
	                //判断此前申报的地方水利建设基金最近一次所在的申报表
                    List<Long> orgIds = new ArrayList<>();
                    orgIds.add(orgId);
                    List<String> types = new ArrayList<>();
                    types.add("qtsf_tysbb");
                    types.add("qtsf_fsstysbb");
                    // Matches this org's general or non-tax general tables whose period ended on
                    // or before the current period start and that carry a water-fund entry.
                    QFilter orgFilter = new QFilter("org", "in", orgIds);
                    QFilter dateFilter=new QFilter("skssqz","<=",declare.getDate("skssqq"));
                    QFilter typeFilter = new QFilter("type", "in", types);
                    QFilter zspmFilter = new QFilter("entryentity.zspm", "in", "地方水利建设基金");
                    QFilter[] filters = new QFilter[] {orgFilter,dateFilter,typeFilter,zspmFilter};
                    Map<Long, List<DynamicObject>> tysbOrgIdMaps = TsateTysbbBussniess.getTysbbInfoByFilters(filters);
                    // The helper's result is grouped by org id; only the current org's list
                    // matters.
                    List<DynamicObject> tysbs = tysbOrgIdMaps.get(orgId);
                    if (tysbs != null && !tysbs.isEmpty()) {
                        // Finds the record with the latest enddate; on a tie, after() is strict,
                        // so the first record found is kept.
                        DynamicObject tysbBL = tysbs.get(0);
                        Date end = tysbBL.getDate("enddate");
                        for (DynamicObject tysb : tysbs) {
                            if (tysb.getDate("enddate").after(end)) {
                                end = tysb.getDate("enddate");
                                tysbBL = tysb;
                            }
                        }
                        // For example, a latest record of type qtsf_fsstysbb sets zspmxz false.
                        // The general table then loses the water fund, and the non-tax table keeps
                        // it.
                        if (!tysbBL.getString("type").equals("qtsf_tysbb")) {
                            zspmxz = false;
                        }
                    }
	            }	            
	            if(supportDeclareType1.contains(declareType)) {
	                //获取纳税人的税种和申报周期
	                Map<String, Set<String>> map = TctbTaxMainBusiness.getByCategory(Collections.singletonList(nsrsbh));
	                // Empty period entries are dropped, so maps.size() > 0 means the taxpayer has
	                // at least one period with configured items.
	                Map<String, Set<String>> maps = new HashMap<>(16);
	                for (Map.Entry<String, Set<String>> taxperiod : map.entrySet()) {
	                    if (taxperiod.getValue().size() > 0) {
	                        maps.put(taxperiod.getKey(), taxperiod.getValue());
	                    }
	                }
	                //获取父表单申报过的子表的征收品目	
	                Map<String, Set<String>> zspmsSubTaxtypes = TsateZspmAndZsxmBusiness.queryZspmsSbbTaxType(Collections.singletonList(sbbid + ""));
	                Set<String> subDeclareTypes = new HashSet<>(8); 
	                // A copy is needed: declareTypes below is the map's own set, and removeAll
	                // shrinks it. subDeclareTypes keeps the full declared list for the same-period
	                // check and the message.
	                subDeclareTypes.addAll(zspmsSubTaxtypes.get(sbbid + ""));
	                //获取当前申报的子表的征收品目
	                Set<String> declareTypes = zspmsSubTaxtypes.get(sbbid + "");    
	                // When the latest earlier water-fund record is not a general table, the fund
	                // is no longer accepted on the general table for this declaration.
	                if (!zspmxz) {
	                    supportZspmsTaxName1.remove("地方水利建设基金");
	                    errorMsg = String.format(ResManager.loadKDString("通用申报表暂只支持直连申报工会经费、工会筹备金，请调整申报表后再申报。明细：%1$s不符合。",
	                        "ZWYLevyItemsValidator_6", "taxc-tsate-business"), declare.getString("nsrmc"));
	                }
	                // Any name left after removing the allowed names is unsupported. For example,
	                // with zspmxz false the allowed names are 工会经费 and 工会筹备金, so a declared
	                // 地方水利建设基金 remains and the declaration fails.
	                declareTypes.removeAll(supportZspmsTaxName1);
	                if(declareTypes.size() > 0) {
	                    validateInfo.setPass(false);
	                    validateInfo.setFailMsg(formateValidateDescr(declare, errorMsg));
	                    return validateInfo;
	                } else {
	                    // Runs only when fewer distinct items were declared than are allowed, and
	                    // some period is configured. For example, one declared item against three
	                    // allowed names enters here.
	                    if(subDeclareTypes.size() < supportZspmsTaxName1.size() && maps.size() > 0) {
	                        //纳税人设置申报期限后，页面生成的对应期限的父表单申报后没有全部申报对应的子表单,包含的征收品目不止一个
	                        Set<String> type = new HashSet<>(4);
	                        // Spans other than 1, 3, 6 or 12 leave type as an empty set, so the
	                        // same-period check is skipped.
	                        if(monthSpan == 1) {
	                            type = maps.get("month");
	                        }else if(monthSpan == 3) {
	                            type = maps.get("season");
	                        }else if(monthSpan == 6) {
	                            type = maps.get("halfyear");
	                        }else if(monthSpan == 12) {
	                            type = maps.get("year");
	                        }
	                        // A null here means no configured items for that period, which also
	                        // skips the check.
	                        if(type != null && type.size() > 0) {
	                            StringBuilder types = new StringBuilder();
	                            Set<String> typeSet = new HashSet<>(4);
	                            // Keeps only configured names that are known TaxEnum names and
	                            // still allowed. They are gathered both as message text and as a
	                            // set.
	                            for(String typeName : type) {
	                                TaxEnum zspm = TaxEnum.valueOfName(typeName);
	                                if(zspm != null && supportZspmsTaxName1.contains(typeName)) {
	                                    types.append(typeName);
	                                    types.append("、");
	                                    typeSet.add(typeName);
	                                }
	                            }
	                            // Whatever remains was configured for this period but not
	                            // declared. For example, month items {工会经费, 工会筹备金} with only 工会经费
	                            // declared leave 工会筹备金, and the declaration fails.
	                            typeSet.removeAll(subDeclareTypes);
	                            if(typeSet.size() > 0) {
	                                StringBuilder declareTypeNames = new StringBuilder();
	                                for(String subDeclareType : subDeclareTypes) {
	                                    declareTypeNames.append(subDeclareType);
	                                    declareTypeNames.append("、");
	                                }
	                                // Strips the trailing 、 that the loops append after each name.
	                                declareTypeNames.deleteCharAt(declareTypeNames.length() - 1);
	                                types.deleteCharAt(types.length() - 1);	                                
	                                // The period dates are formatted in the Chinese year-month-day
	                                // style only for the message.
	                                String skssqq = kd.taxc.bdtaxr.common.utils.date.DateUtils.format(declare.getDate("skssqq"), kd.taxc.bdtaxr.common.utils.date.DateUtils.YYYYMMDD_CHINESE);
	                                String skssqz = kd.taxc.bdtaxr.common.utils.date.DateUtils.format(declare.getDate("skssqz"), kd.taxc.bdtaxr.common.utils.date.DateUtils.YYYYMMDD_CHINESE);
	                                errorMsg = String.format(ResManager.loadKDString("相同纳税期限的[%1$s]需一同申报，“%2$s %3$s 至 %4$s %5$s”只有[%6$s]，请调整申报表后再申报。",
	                                    "ZWYLevyItemsValidator_1", "taxc-tsate-business"),
	                                    types, declare.getString("nsrmc"), skssqq, skssqz, declareType.getName(), declareTypeNames);
	                                validateInfo.setPass(false);
	                                validateInfo.setFailMsg(formateValidateDescr(declare, errorMsg));
	                                return validateInfo;
	                            }
	                        }
	                    }
	                }	                
	            }else if(supportDeclareType2.contains(declareType)) { 
	                //获取纳税人的税种和申报周期
	                Map<String, Set<String>> map = TctbTaxMainBusiness.getByCategory(Collections.singletonList(nsrsbh));
	                Map<String, Set<String>> maps = new HashMap<>(16);
	                for (Map.Entry<String, Set<String>> taxperiod : map.entrySet()) {
	                    if (taxperiod.getValue().size() > 0) {
	                        maps.put(taxperiod.getKey(), taxperiod.getValue());
	                    }
	                }
	                // Replaces the general-table message, since this branch allows a different
	                // item set.
	                errorMsg = String.format(ResManager.loadKDString("非税收入通用申报表暂只支持直连申报地方水利建设基金和城镇垃圾处理费，请调整申报表后再申报。明细：%1$s不符合。",
	                    "ZWYLevyItemsValidator_2", "taxc-tsate-business"), declare.getString("nsrmc"));
	                //获取父表单申报过的子表的征收品目                   
                    Map<String, Set<String>> zspmsSubTaxtypes = TsateZspmAndZsxmBusiness.queryZspmsSbbTaxType(Collections.singletonList(sbbid + ""));
                    Set<String> subDeclareTypes = new HashSet<>(8); 
                    subDeclareTypes.addAll(zspmsSubTaxtypes.get(sbbid + ""));
                    //获取当前申报的子表的征收品目
                    Set<String> declareTypes = zspmsSubTaxtypes.get(sbbid + "");
                    // Here the water fund is removed when zspmxz is true, which is the opposite
                    // condition to the general-table branch, for this declaration only.
                    if (zspmxz) {
                        supportZspmsTaxName2.remove("地方水利建设基金");
                        errorMsg = String.format(ResManager.loadKDString("非税收入通用申报表暂只支持直连申报城镇垃圾处理费，请调整申报表后再申报。明细：%1$s不符合。",
                            "ZWYLevyItemsValidator_7", "taxc-tsate-business"), declare.getString("nsrmc"));
                    }
                    // For example, when zspmxz is true only 城镇垃圾处理费 is allowed, so a declared
                    // 地方水利建设基金 remains and the declaration fails with the _7 message.
                    declareTypes.removeAll(supportZspmsTaxName2);
                    if(declareTypes.size() > 0) {
                        validateInfo.setPass(false);
                        validateInfo.setFailMsg(formateValidateDescr(declare, errorMsg));
                        return validateInfo;
                    } else {
                        // Same rule as the general table, measured against the current size of
                        // supportZspmsTaxName2, which is 1 or 2 depending on zspmxz.
                        if(subDeclareTypes.size() < supportZspmsTaxName2.size() && maps.size() > 0) {
                            //纳税人设置申报期限后，页面生成的对应期限的父表单申报后没有全部申报对应的子表单,包含的征收品目不止一个
                            Set<String> type = new HashSet<>(4);
                            // The span maps to a period key exactly as in the general-table
                            // branch; other spans skip the check.
                            if(monthSpan == 1) {
                                type = maps.get("month");
                            }else if(monthSpan == 3) {
                                type = maps.get("season");
                            }else if(monthSpan == 6) {
                                type = maps.get("halfyear");
                            }else if(monthSpan == 12) {
                                type = maps.get("year");
                            }
                            // Configured names must be both TaxEnum names and still allowed in
                            // supportZspmsTaxName2 to take part.
                            if(type != null && type.size() > 0) {
                                StringBuilder types = new StringBuilder();
                                Set<String> typeSet = new HashSet<>(4);
                                for(String typeName : type) {
                                    TaxEnum zspm = TaxEnum.valueOfName(typeName);
                                    if(zspm != null && supportZspmsTaxName2.contains(typeName)) {
                                        types.append(typeName);
                                        types.append("、");
                                        typeSet.add(typeName);
                                    }
                                }
                                // Any configured same-period item left after this removal was not
                                // declared, which fails the declaration.
                                typeSet.removeAll(subDeclareTypes);
                                if(typeSet.size() > 0) {
                                    StringBuilder declareTypeNames = new StringBuilder();
                                    for(String subDeclareType : subDeclareTypes) {
                                        declareTypeNames.append(subDeclareType);
                                        declareTypeNames.append("、");
                                    }
                                    // Strips the trailing separators before the names go into the
                                    // message.
                                    declareTypeNames.deleteCharAt(declareTypeNames.length() - 1);
                                    types.deleteCharAt(types.length() - 1);                                 
                                    String skssqq = kd.taxc.bdtaxr.common.utils.date.DateUtils.format(declare.getDate("skssqq"), kd.taxc.bdtaxr.common.utils.date.DateUtils.YYYYMMDD_CHINESE);
                                    String skssqz = kd.taxc.bdtaxr.common.utils.date.DateUtils.format(declare.getDate("skssqz"), kd.taxc.bdtaxr.common.utils.date.DateUtils.YYYYMMDD_CHINESE);
                                    errorMsg = String.format(ResManager.loadKDString("相同纳税期限的[%1$s]需一同申报，“%2$s %3$s 至 %4$s %5$s”只有[%6$s]，请调整申报表后再申报。",
                                        "ZWYLevyItemsValidator_1", "taxc-tsate-business"),
                                        types, declare.getString("nsrmc"), skssqq, skssqz, declareType.getName(), declareTypeNames);
                                    validateInfo.setPass(false);
                                    validateInfo.setFailMsg(formateValidateDescr(declare, errorMsg));
                                    return validateInfo;
                                }
                            }
                        }
                    }
	            }else if(supportDeclareType3.contains(declareType)) {  
	                // For example, a declaration spanning 3 months fails here and only one
	                // spanning 12 passes.
	                if(monthSpan != 12) {//判断是否按年申报
	                    String skssqq = kd.taxc.bdtaxr.common.utils.date.DateUtils.format(declare.getDate("skssqq"), kd.taxc.bdtaxr.common.utils.date.DateUtils.YYYYMMDD_CHINESE);
	                    String skssqz = kd.taxc.bdtaxr.common.utils.date.DateUtils.format(declare.getDate("skssqz"), kd.taxc.bdtaxr.common.utils.date.DateUtils.YYYYMMDD_CHINESE);
	                    errorMsg = String.format(ResManager.loadKDString("残保金只支持按年申报，%1$s %2$s 至 %3$s %4$s不符合条件。",
	                        "ZWYLevyItemsValidator_3", "taxc-tsate-business"), declare.getString("nsrmc"), skssqq, skssqz, declareType.getName());
	                    validateInfo.setPass(false);
	                    validateInfo.setFailMsg(formateValidateDescr(declare, errorMsg));
	                    return validateInfo;
	                }
	            }else if(supportDeclareType4.contains(declareType)) {  
                    // A 1- or 3-month span passes this test; any other span, such as 6, fails with
                    // the _4 message.
                    if(monthSpan != 1 && monthSpan != 3) {//判断是否为按月或者按季申报
                        String skssqq = kd.taxc.bdtaxr.common.utils.date.DateUtils.format(declare.getDate("skssqq"), kd.taxc.bdtaxr.common.utils.date.DateUtils.YYYYMMDD_CHINESE);
                        String skssqz = kd.taxc.bdtaxr.common.utils.date.DateUtils.format(declare.getDate("skssqz"), kd.taxc.bdtaxr.common.utils.date.DateUtils.YYYYMMDD_CHINESE);
                        errorMsg = String.format(ResManager.loadKDString("文化事业建设费只支持按月、按季申报，%1$s %2$s 至 %3$s %4$s不符合条件。",
                            "ZWYLevyItemsValidator_4", "taxc-tsate-business"), declare.getString("nsrmc"), skssqq, skssqz, declareType.getName());
                        validateInfo.setPass(false);
                        validateInfo.setFailMsg(formateValidateDescr(declare, errorMsg));
                        return validateInfo;
                    }else {
                        //判断纳税人是否有娱乐业，有或者多类时提示不是广告业
                        Map<String, Set<String>> map = TctbTaxMainBusiness.getByCollectitem(Collections.singletonList(nsrsbh));
                        Set<String> collectitems = map.get("文化事业建设费");
                        // Passes only when exactly one collect item is configured and it is not
                        // 娱乐业. Two or more items, or 娱乐业 alone, fail.
                        if(collectitems.size() > 1 || collectitems.contains("娱乐业")) {
                            String skssqq = kd.taxc.bdtaxr.common.utils.date.DateUtils.format(declare.getDate("skssqq"), kd.taxc.bdtaxr.common.utils.date.DateUtils.YYYYMMDD_CHINESE);
                            String skssqz = kd.taxc.bdtaxr.common.utils.date.DateUtils.format(declare.getDate("skssqz"), kd.taxc.bdtaxr.common.utils.date.DateUtils.YYYYMMDD_CHINESE);
                            errorMsg = String.format(ResManager.loadKDString("文化事业建设费只支持广告业申报，%1$s %2$s 至 %3$s %4$s不符合条件。",
                                "ZWYLevyItemsValidator_5", "taxc-tsate-business"), declare.getString("nsrmc"), skssqq, skssqz, declareType.getName());
                            validateInfo.setPass(false);
                            validateInfo.setFailMsg(formateValidateDescr(declare, errorMsg));
                            return validateInfo;
                        }
                    }
                }
	        }
        }
        // Reached when every applicable check passes or no check applies; the info carries only
        // the id set at the start.
        return validateInfo;
	}
}
