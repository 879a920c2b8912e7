/*
 * Compares each entry of a tax check list group against the organization's declaration records and
 * writes a comparison result code onto the entry. compare loads the groups and flattens each entry
 * into a map of org, zsxm and zspm names and codes, tax period and reported sbzt/sbjg. It then
 * fetches candidate declarations once per distinct org/period/configuration key, and loads each
 * org's ZZS place setting once per group. For each entry it picks a matching declaration and
 * compares the entry's sbzt or sbjg with the declaration's declarestatus, recording
 * NONE_COMPARE_DATA, DIFF or NO_DIFF. All groups are saved together at the end, so entries skipped
 * before a result is set keep the compareresult they were loaded with.
 */
package kd.taxc.tsate.business.checklist;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.utils.ObjectUtils;
import kd.taxc.tsate.business.TsateCcxwsBussiness;
import kd.taxc.tsate.business.TsateQtsfBussiness;
import kd.taxc.tsate.common.enums.DeclareStatusEnum;
import kd.taxc.tsate.common.enums.taxtype.ErroTaxCategoryEnum;
import kd.taxc.tsate.common.util.DateUtils;

import org.apache.log4j.Logger;

public class CheckListCompareBusiness {
    /**
     * Entity holding the check list groups; each group has a header org and a "checklist" entry
     * collection.
     */
    private static final String TSATE_CHECKLIST_GROUP= "tsate_checklist_group";
    /**
     * Keys of the per-entry info maps built by getCheckInfos; KEY_SBZT, KEY_SBJG and KEY_SBSX
     * double as the entry field names they are read from.
     */
    private static final String KEY_ORGID= "orgid";
    private static final String KEY_ENTRYID= "entryid";
    private static final String KEY_ZSXM= "zsxm";
    private static final String KEY_ZSXMID= "zsxmid";
    private static final String KEY_ZSXMCODE= "zsxmcode";
    private static final String KEY_ZSPM= "zspm";
    private static final String KEY_ZSPMID= "zspmid";
    private static final String KEY_ZSPMCODE= "zspmcode";
    private static final String KEY_SBZT= "sbzt";
    private static final String KEY_SBJG= "sbjg";
    private static final String KEY_SKSSQQ= "skssqq";
    private static final String KEY_SKSSQZ= "skssqz";
    private static final String KEY_SBSX= "sbsx";

    private static final Logger log = Logger.getLogger(CheckListCompareBusiness.class);

    /**
     * 数据未申报 状态
     */
    private static SbjgEnum[] SBJG_NODECLARED = {
            SbjgEnum.WSBWDR,
            SbjgEnum.SWSB,
            SbjgEnum.WTX,
            SbjgEnum.WSB,
            SbjgEnum.TXSBB,
            SbjgEnum.WBS,
            SbjgEnum.DSB,
            SbjgEnum.YSBWDR
    };

    /**
     * 数据已申报 状态
     */
    private static SbjgEnum[] SBJG_DECLARED = {
            SbjgEnum.YSB,
            SbjgEnum.YSBYDR,
            SbjgEnum.SBCG,
            SbjgEnum.YSBYJK,
            SbjgEnum.YSBWJK,
            SbjgEnum.YBS
    };

    /**
     * declarestatus values of a declaration that count as a match when the entry's sbzt maps to
     * SbztEnum.NONEDECLARE.
     */
    private static String[] KD_SBZT_NODECLARED = {
            "declaring",
            "importing",
            "declarefailed",
            "submitted",
            "editing"
    };

    /**
     * Only this declarestatus matches an entry whose sbzt maps to SbztEnum.DECLARED.
     */
    private static String[] KD_SBZT_DECLARED = {
            "declared"
    };

    /**
     * Every lookup map is rebuilt per group, and results are set directly on the loaded entry
     * objects so the single save below persists them.
     */
    public static void compare(List<Long> checkListGroupIds) {
        DynamicObject[] checkListGroupDyns = qurySbsxData(checkListGroupIds);
        for (DynamicObject checkGroupDyn : checkListGroupDyns) {
            DynamicObjectCollection checkInfoDyns = checkGroupDyn.getDynamicObjectCollection("checklist");
            Map<Long, Map<String, Object>> checkInfoMap = getCheckInfos(checkGroupDyn);
            // 获取对应组织下对应申报期 申报表 申报类型相同的申报表数据
            Map<String, List<DynamicObject>> sbbMap = getSbbByCheckListInfo(checkInfoMap.values());
            //获取所有组织id
            List<Long> orgIds = getAllOrgFromCheckInfos(checkInfoMap.values());
            //获取总分机构品目信息
            Map<Long, String> cswfPmMap = getCsfwFjsfPmInfo(orgIds);
            // Iterates the loaded entry objects rather than the maps because compareresult must be
            // set on them; the map only supplies the values, looked up by entry id.
            for (DynamicObject obj : checkInfoDyns) {
                Long entryId = obj.getLong("id");
                Map<String, Object> checkInfo = checkInfoMap.get(entryId);
                if (checkInfo == null) {
                    continue;
                }
                String zsxm = (String) checkInfo.get(KEY_ZSXM);
                if (StringUtils.isEmpty(zsxm)) {
                    // 没有征收项目的数据，跳过
                    continue;
                }
                // Order of checks: entries whose zsxm/zspm codes map to no ZsxmPmCfgEnum are
                // marked first, then entries with an unrecognised sbjg, and only the rest reach
                // the declaration lookup.
                boolean validCheckInfo = validCheckInfo(checkInfo);
                // 非支持对比的校验数据，直接标记为无需比对
                if (!validCheckInfo) {
                    obj.set("compareresult", CompareResultEnum.NONE_COMPARE_DATA.getCode());
                    continue;
                }
                // An empty sbjg passes here, leaving the status decision to sbzt alone, because
                // checkSbjg gives false for values it cannot map.
                boolean validSbjg = validSbjg((String) checkInfo.get(KEY_SBJG));
                // 申报结果不支持的比对的，直接标记为无需比对
                if (!validSbjg) {
                    obj.set("compareresult", CompareResultEnum.NONE_COMPARE_DATA.getCode());
                    continue;
                }
                // Uses the same key that getSbbByCheckListInfo used to cache the candidates, so
                // both sides must build it identically.
                String index = getDelcareIndexFromCheckInfo(checkInfo);
                List<DynamicObject> declareDynList = sbbMap.get(index);
                DynamicObject matchDeclare = getMatchSbbByZsxmZspm(checkInfo, declareDynList, cswfPmMap);
                // With no match the status defaults to "editing"; the result is still
                // NONE_COMPARE_DATA because the emptiness test below is checked before
                // statusMatch.
                String declareStatus = (matchDeclare == null ? "editing" : matchDeclare.getString("declarestatus"));
                // Either check is enough. For example, an sbzt that maps to no SbztEnum gives
                // false, but an sbjg in SBJG_DECLARED against a declaration whose status equals
                // DeclareStatusEnum.DECLARED's code still yields true and NO_DIFF.
                boolean statusMatch = checkSbzt((String) checkInfo.get(KEY_SBZT), declareStatus)
                        || checkSbjg((String) checkInfo.get(KEY_SBJG), declareStatus);
                CompareResultEnum compare;
                if (ObjectUtils.isEmpty(matchDeclare)) {
                    compare = CompareResultEnum.NONE_COMPARE_DATA;
                } else if (!statusMatch) {
                    compare = CompareResultEnum.DIFF;
                } else {
                    compare = CompareResultEnum.NO_DIFF;
                }
                obj.set("compareresult", compare.getCode());
            }
        }
        // Guards the save; entries marked above are written back in one call for all groups.
        if (checkListGroupDyns != null && checkListGroupDyns.length > 0) {
            SaveServiceHelper.save(checkListGroupDyns);
        }
    }

    /**
     * 获取所有非空的组织id
     */
    private static List<Long> getAllOrgFromCheckInfos(Collection<Map<String, Object>> checkInfos) {
        // The org id comes from the group header, so every entry of a group carries the same org
        // and the list repeats it once per entry with a non-zero id.
        List<Long> orgIds = new ArrayList<>(10);
        for (Map<String, Object> checkInfo : checkInfos) {
            Long orgId = (Long) checkInfo.get(KEY_ORGID);
            if (orgId == null || orgId == 0) {
                continue;
            }
            orgIds.add(orgId);
        }
        return orgIds;
    }

    /**
     * Narrows the cached candidates for one entry. The rule depends on the entry's ZsxmPmCfgEnum:
     * org place for ZZS with zsxm 006, sub-table rows for CXS and the QTSR family, and the first
     * candidate otherwise. A null return makes compare record NONE_COMPARE_DATA.
     */
    private static DynamicObject getMatchSbbByZsxmZspm(Map<String, Object> checkInfo, List<DynamicObject> declareMains, Map<Long, String> cswfPmMap) {
        if (declareMains == null || declareMains.size() == 0) {
            return null;
        }
        String zsxmName = (String) checkInfo.get(KEY_ZSXM);
        String zspmName = (String) checkInfo.get(KEY_ZSPM);
        String zsxmCode = (String) checkInfo.get(KEY_ZSXMCODE);
        String zspmCode = (String) checkInfo.get(KEY_ZSPMCODE);
        Date skssqq = (Date) checkInfo.get(KEY_SKSSQQ);
        Date skssqz = (Date) checkInfo.get(KEY_SKSSQZ);
        Long orgId = (Long) checkInfo.get(KEY_ORGID);
        ZsxmPmCfgEnum zsxmCfg = ZsxmPmCfgEnum.valueOfZsxmAndZspmCode(zsxmCode, zspmCode);
        // For zsxm 006 under ZZS, the zspm code must agree with the org's place setting from
        // getCsfwFjsfPmInfo. Example: zspm 101090201 with place "0" returns the first candidate,
        // but with place "1" it returns null.
        if (ZsxmPmCfgEnum.ZZS == zsxmCfg && "006".equals(zsxmCode)) {
            String taxmainCswfPm = cswfPmMap.get(orgId);
            if ("101090101".equals(zspmCode) && "1".equals(taxmainCswfPm)) {
                return declareMains.get(0);
            } else if ("101090201".equals(zspmCode) && "0".equals(taxmainCswfPm)) {
                return declareMains.get(0);
            } else if ("101090301".equals(zspmCode) && "otherarea".equals(taxmainCswfPm)) {
                return declareMains.get(0);
            } else {
                return null;
            }
        }
        /*
         * 财产和行为税 需要判断子表信息
         */
        if (ZsxmPmCfgEnum.CXS == zsxmCfg) {
            // CXS declarations are checked row by row in their tax sub-table, keyed by the
            // declaration id as a string.
            Map<String, List<Map<String, String>>> taxInfo = TsateCcxwsBussiness.queryCcxwsSbbTaxInfo(
                    declareMains.stream().map(o -> o.getString("id")).collect(Collectors.toList()));
            for (DynamicObject dynamicObject : declareMains) {
                List<Map<String, String>> ccxwsInfolist = taxInfo.getOrDefault(dynamicObject.getString("id"), new ArrayList<>());
                for (Map<String, String> infoMap : ccxwsInfolist) {
                    // Both names are passed through ErroTaxCategoryEnum.getCorrectNameTaxName
                    // before the equality test, so differing spellings it maps to one name still
                    // match.
                    String taxtypeName = ErroTaxCategoryEnum.getCorrectNameTaxName(infoMap.get("taxtype"));
                    zsxmName = ErroTaxCategoryEnum.getCorrectNameTaxName(zsxmName);
                    // Periods are compared as yyyy-MM-dd strings against the row's skssqq/skssqz,
                    // so time of day on the entry dates is ignored.
                    if (zsxmName.equals(taxtypeName)
                            && DateUtils.format(skssqq, "yyyy-MM-dd").equals(infoMap.get("skssqq"))
                            && DateUtils.format(skssqz, "yyyy-MM-dd").equals(infoMap.get("skssqz"))) {
                        /* 征收项目 008、007、010 还需比对税目 */
                        if (zsxmCode.equals("008") || zsxmCode
                                .equals("007") || zsxmCode
                                .equals("010")) {
                            // An empty zspm name accepts any sm; otherwise it must equal the row's
                            // sm exactly.
                            if (StringUtils.isEmpty(zspmName) || zspmName.equals(infoMap.get("sm"))) {
                                return dynamicObject;
                            }
                        } else {
                            return dynamicObject;
                        }
                    }
                }
            }
            // No sub-table row matched the name, period and, where required, sm, even though the
            // candidates came from a period-containment query.
            return null;
        } else if (ZsxmPmCfgEnum.QTSR == zsxmCfg || ZsxmPmCfgEnum.SLJSZXSR == zsxmCfg || ZsxmPmCfgEnum.JSXZSYXSFSR == zsxmCfg) {
            // The query takes Long ids while rows are read back by the string form of the id,
            // which is how the returned map is keyed.
            Map<String, List<Map<String, String>>> taxInfo = TsateQtsfBussiness.queryQtsfSbbTaxInfo(
                    declareMains.stream().map(o -> o.getLong("id")).collect(Collectors.toList()));
            log.info("CheckListCompareBusiness QTSR SLJSZXSR JSXZSYXSFSR taxInfo:" + taxInfo);
            for (DynamicObject dynamicObject : declareMains) {
                List<Map<String, String>> qtsfInfoList = taxInfo.getOrDefault(dynamicObject.getString("id"), new ArrayList<>());
                for (Map<String, String> infoMap : qtsfInfoList) {
                    String zsxm = infoMap.get("zsxm");
                    // Unlike the CXS branch, the zsxm name is compared as it stands, without name
                    // normalisation; an empty zspm name again accepts any row zspm.
                    if (zsxmName.equals(zsxm) && DateUtils.format(skssqq, "yyyy-MM-dd").equals(infoMap.get("skssqq"))
                            && DateUtils.format(skssqz, "yyyy-MM-dd").equals(infoMap.get("skssqz"))) {
                        if (StringUtils.isEmpty(zspmName) || zspmName.equals(infoMap.get("zspm"))) {
                            return dynamicObject;
                        }
                    }
                }
            }
            return null;
        }
        // Other configurations need no sub-table check, since the candidates already share org,
        // exact period and declare types.
        return declareMains.get(0);
    }

    private static DynamicObject[] qurySbsxData(List<Long> checkListGroupIds) {
        // Loads only the requested groups; compareresult is among the selected fields so the later
        // save writes the new value back.
        QFilter filter = new QFilter("id", "in", checkListGroupIds);
        String selecK = "id,org,checklist.id,checklist.sbsx,checklist.zsxm,checklist.zspm,checklist.skssqq,checklist.skssqz,checklist.sbzt,checklist.sbjg,checklist.compareresult";
        return BusinessDataServiceHelper.load(TSATE_CHECKLIST_GROUP, selecK, new QFilter[] {
                filter
        });
    }

    /**
     * Builds the cache key from org id, the two period dates in Date.toString form, and the
     * configuration name, with an empty suffix when the codes map to no configuration.
     */
    private static String getDelcareIndexFromCheckInfo(Map<String, Object> checkInfo) {
        Long orgId = (Long) checkInfo.get(KEY_ORGID);
        Date skssqq = (Date) checkInfo.get(KEY_SKSSQQ);
        Date skssqz = (Date) checkInfo.get(KEY_SKSSQZ);
        String zsxm = (String) checkInfo.get(KEY_ZSXMCODE);
        String zspm = (String) checkInfo.get(KEY_ZSPMCODE);
        ZsxmPmCfgEnum cfg = ZsxmPmCfgEnum.valueOfZsxmAndZspmCode(zsxm, zspm);
        String declareInfo = cfg == null ? "" : cfg.name();
        // Example: org 100 with a ZZS configuration gives "100_<start>_<end>_ZZS", so entries with
        // the same org, period and configuration share one query.
        return orgId + "_" + skssqq + "_" + skssqz + "_" + declareInfo;
    }

    /**
     * 获取对应组织下对应申报期 申报表 申报类型相同的申报表数据
     */
    private static Map<String, List<DynamicObject>> getSbbByCheckListInfo(Collection<Map<String, Object>> checkInfos) {
        // One declaration query per distinct key; later entries with the same key reuse the stored
        // list, even an empty one.
        Map<String, List<DynamicObject>> map = new HashMap<>(8);

        for (Map<String, Object> info : checkInfos) {
            String index = getDelcareIndexFromCheckInfo(info);

            if (map.containsKey(index)) {
                continue;
            }
            List<DynamicObject> list = getSbbByCheckListInfo(info);
            map.put(index, list);
        }
        return map;
    }

    /**
     * Loads candidate declarations for one entry. It returns an empty list when the codes map to
     * no configuration, when the configuration lists no declare types, or when nothing is found.
     */
    private static List<DynamicObject> getSbbByCheckListInfo(Map<String, Object> checkInfo) {
        List<DynamicObject> list = new ArrayList<>(10);
        String zsxmName = (String) checkInfo.get(KEY_ZSXM);
        String zspmName = (String) checkInfo.get(KEY_ZSPM);
        String zsxmCode = (String) checkInfo.get(KEY_ZSXMCODE);
        String zspmCode = (String) checkInfo.get(KEY_ZSPMCODE);
        Long orgId = (Long) checkInfo.get(KEY_ORGID);
        Date skssqq = (Date) checkInfo.get(KEY_SKSSQQ);
        Date skssqz = (Date) checkInfo.get(KEY_SKSSQZ);
        ZsxmPmCfgEnum zsxmpmCfgEnum = ZsxmPmCfgEnum.valueOfZsxmAndZspmCode(zsxmCode, zspmCode);
        if (zsxmpmCfgEnum == null) {
            return list;
        }
        List<String> declareTypes = zsxmpmCfgEnum.getDeclareTypeCodes();
        if (declareTypes == null || declareTypes.size() == 0) {
            return list;
        }
        QFilter q = new QFilter("org", "=", orgId);
        // For these configurations a declaration qualifies when its period contains the entry's
        // period. For example, a declaration spanning a whole year qualifies for an entry covering
        // one quarter inside it.
        if (ZsxmPmCfgEnum.QTSR == zsxmpmCfgEnum
            || ZsxmPmCfgEnum.SLJSZXSR == zsxmpmCfgEnum
            || ZsxmPmCfgEnum.JSXZSYXSFSR == zsxmpmCfgEnum
            || ZsxmPmCfgEnum.CXS == zsxmpmCfgEnum) {
            // 这些类别按所属期包含关系查询申报表
            q.and("skssqq", "<=", skssqq);
            q.and("skssqz", ">=", skssqz);
        } else {
            // Every other configuration needs the declaration period to equal the entry period
            // exactly.
            q.and("skssqq", "=", skssqq);
            q.and("skssqz", "=", skssqz);
        }
        // Restricts to the declare type codes listed by the configuration, which is why an empty
        // list returns early above.
        q.and("type", "in", declareTypes);
        DynamicObject[] dyns = BusinessDataServiceHelper.load("tsate_declare_query_list",
            "id,type,skssqq,skssqz,bqybtse,billno,billstatus,creator,auditor,modifier,auditdate,createtime,modifytime,ewblxh,nsrsbh,templateid,sshymc,"
                    + "fddbrxm,zcdz,scjydz,khyh,yhzh,registertype,phonenum,yssr,nsrmc,declarestatus,datatype,taxlimit,org,declaretype,paytype,sbrq,paydate,"
                    + "paystatus,attachmentcount,fjss,payer,declarer,taxauthority,riskstatus",
            new QFilter[] {
                    q
            });
        // Copies the array into a mutable list so callers and the cache get a List.
        if (dyns == null || dyns.length == 0) {
            return list;
        }
        for (DynamicObject item : dyns) {
            list.add(item);
        }
        return list;
    }

    /**
     * Flattens each entry into a map keyed by entry id, taking zsxm and zspm name, number and id
     * through their references and the org from the group header.
     */
    private static Map<Long, Map<String, Object>> getCheckInfos(DynamicObject checkGroupDyn) {
        DynamicObjectCollection checkInfoDyns = checkGroupDyn.getDynamicObjectCollection("checklist");
        Map<Long, Map<String, Object>> entryCheckInfoMap = new HashMap<>(8);
        Long orgId = checkGroupDyn.getLong("org.id");
        for (DynamicObject checkInfoDyn : checkInfoDyns) {
            String zsxm = checkInfoDyn.getString("zsxm.name");
            String zsxmCode = checkInfoDyn.getString("zsxm.number");
            Long zsxmId = checkInfoDyn.getLong("zsxm.id");
            String zspm = checkInfoDyn.getString("zspm.name");
            String zspmCode = checkInfoDyn.getString("zspm.number");
            Long zspmId = checkInfoDyn.getLong("zspm.id");
            Date skssqq = checkInfoDyn.getDate("skssqq");
            Date skssqz = checkInfoDyn.getDate("skssqz");
            Long entryId = checkInfoDyn.getLong("id");
            String sbzt = checkInfoDyn.getString(KEY_SBZT);
            String sbjg = checkInfoDyn.getString(KEY_SBJG);
            String sbsx = checkInfoDyn.getString(KEY_SBSX);
            Map<String, Object> map = new HashMap<>(8);
            map.put(KEY_ENTRYID, entryId);
            map.put(KEY_ORGID, orgId);
            map.put(KEY_ZSXM, zsxm);
            map.put(KEY_ZSPM, zspm);
            map.put(KEY_ZSXMID, zsxmId);
            map.put(KEY_ZSPMID, zspmId);
            map.put(KEY_ZSXMCODE, zsxmCode);
            map.put(KEY_ZSPMCODE, zspmCode);
            map.put(KEY_SKSSQQ, skssqq);
            map.put(KEY_SKSSQZ, skssqz);
            map.put(KEY_SBZT, sbzt);
            map.put(KEY_SBJG, sbjg);
            map.put(KEY_SBSX, sbsx);
            // Entry ids from the same loaded group are the keys compare uses to find each entry's
            // map again.
            entryCheckInfoMap.put(entryId, map);
        }
        return entryCheckInfoMap;
    }

    /**
     * Returns true only when the entry's sbzt maps to NONEDECLARE or DECLARED and the declaration
     * status is in the matching list. Example: NONEDECLARE with "submitted" gives true, while
     * DECLARED with "submitted" gives false.
     */
    private static boolean checkSbzt(String sbzt, String declareStatus) {
        if (StringUtils.isEmpty(declareStatus)) {
            return false;
        }
        SbztEnum sbztEnum = SbztEnum.valueOfCode(sbzt);
        if (SbztEnum.NONEDECLARE == sbztEnum) {
            for (String status : KD_SBZT_NODECLARED) {
                if (status.equals(declareStatus)) {
                    return true;
                }
            }
        } else if (SbztEnum.DECLARED == sbztEnum) {
            for (String status : KD_SBZT_DECLARED) {
                if (status.equals(declareStatus)) {
                    return true;
                }
            }
        }

        // An sbzt mapping to neither value, or to none, never matches.
        return false;
    }

    /**
     * Matches by the entry's sbjg enum name. An sbjg in SBJG_NODECLARED matches any status other
     * than DeclareStatusEnum.DECLARED's code, and one in SBJG_DECLARED matches only that code.
     */
    private static boolean checkSbjg(String sbjg, String declareStatus) {
        if (StringUtils.isEmpty(declareStatus)) {
            return false;
        }
        SbjgEnum sbjgEnum = SbjgEnum.valueOfName(sbjg);
        for (SbjgEnum item : SBJG_NODECLARED) {
            if (item == sbjgEnum) {
                return !DeclareStatusEnum.DECLARED.getCode().equals(declareStatus);
            }
        }
        for (SbjgEnum item : SBJG_DECLARED) {
            if (item == sbjgEnum) {
                return DeclareStatusEnum.DECLARED.getCode().equals(declareStatus);
            }
        }
        // An sbjg in neither list gives no match, and compare then relies on checkSbzt.
        return false;
    }

    /**
     * Empty sbjg is accepted; a non-empty one must be a name known to SbjgEnum, otherwise compare
     * marks the entry NONE_COMPARE_DATA.
     */
    private static boolean validSbjg(String sbjg) {
        if (StringUtils.isEmpty(sbjg)) {
            return true;
        }
        SbjgEnum sbjgEnum = SbjgEnum.valueOfName(sbjg);
        return sbjgEnum != null;
    }

    /**
     * The entry can be compared only when its zsxm and zspm codes map to a ZsxmPmCfgEnum; the same
     * mapping drives the key, the query and the matching.
     */
    private static boolean validCheckInfo(Map<String, Object> checkInfo) {
        String zsxmCode = (String) checkInfo.get(KEY_ZSXMCODE);
        String zspmCode = (String) checkInfo.get(KEY_ZSPMCODE);
        return ZsxmPmCfgEnum.valueOfZsxmAndZspmCode(zsxmCode, zspmCode) != null;
    }

    /**
     * Maps org id to the orgplace of the first categoryentryentity row of its ZZS tax main record;
     * getMatchSbbByZsxmZspm uses it for zsxm 006.
     */
    private static Map<Long, String> getCsfwFjsfPmInfo(List<Long> orgIds) {
        Map<Long, String> map = new HashMap<>(8);
        TaxResult<List<DynamicObject>> r = TaxcMainDataServiceHelper.queryTaxcMainZzsByOrgId(orgIds);
        List<DynamicObject> list = r.getData();
        // With no data every org is absent from the map, so the 006 branch finds no place and
        // returns null.
        if (list == null) {
            return map;
        }

        for (DynamicObject dyn : list) {
            Long orgId = dyn.getLong("orgid.id");
            String pm;
            try {
                // A missing or empty category collection throws here and the org falls back to
                // "otherarea".
                pm = dyn.getDynamicObjectCollection("categoryentryentity").get(0).getString("orgplace");
            } catch (Exception e) {
                pm = "otherarea";
            }
            // An empty orgplace also falls back to "otherarea", the value that pairs with zspm
            // 101090301 in the matching.
            if (StringUtils.isEmpty(pm)) {
                pm = "otherarea";
            }
            // If several records share an org id, the last one read wins.
            map.put(orgId, pm);
        }
        return map;
    }

}
