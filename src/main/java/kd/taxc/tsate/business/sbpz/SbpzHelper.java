/*
 * Static, stateless helpers link task execute types, voucher names and voucher file types. One
 * helper matches an electronic voucher against a declaration-file task record. Another translates
 * a voucher's declaration type or tax code into declaration template types. Voucher names come
 * from localized resources, so record matching compares the voucher's name with the current
 * localized SBBFILE name. The tax-code tables are hard-coded, and tcretTaxMap builds a fresh map
 * on every call.
 */
package kd.taxc.tsate.business.sbpz;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.enums.PzFileTypeEnum;
import kd.taxc.tsate.common.util.DateUtils;

/**
 * 电子凭证类型辅助类
 * <p>
 * 1、由任务类型得到生成电子凭证的类型
 * <p>
 * 2、由任务类型获取对应生成的凭证文件名称
 * <p>
 * 3、由任务记录和电子凭证记录判断是否匹配
 */
public class SbpzHelper {


    /**
     * The null check is needed because switching on a null enum in the overload would throw
     * NullPointerException; unresolved strings get the generic voucher name instead.
     */
    public static String getPznameByExecuteType(String executeType) {
        ExecuteTypeEnums executeTypeEnums = ExecuteTypeEnums.valuesOfExecuteType(executeType);
        if (executeTypeEnums == null) {
            return ResManager.loadKDString("凭证", "SbpzHelper_4", "taxc-tsate-business", new Object[0]);
        }
        return getPznameByExecuteType(ExecuteTypeEnums.valuesOfExecuteType(executeType));
    }

    /**
     * 得到凭证文件名称
     */
    public static String getPznameByExecuteType(ExecuteTypeEnums taskType) {
        // Only WSPZ, SBJT, KKJT and SBBFILE have their own names; every other execute type falls
        // to the generic name.
        switch (taskType) {
            case WSPZ:
                return ResManager.loadKDString("完税证明", "SbpzHelper_0", "taxc-tsate-business", new Object[0]);
            case SBJT:
                return ResManager.loadKDString("申报记录", "SbpzHelper_1", "taxc-tsate-business", new Object[0]);
            case KKJT:
                return ResManager.loadKDString("扣款记录", "SbpzHelper_2", "taxc-tsate-business", new Object[0]);
            case SBBFILE:
                return ResManager.loadKDString("申报表文件", "SbpzHelper_3", "taxc-tsate-business", new Object[0]);
            default:
                return ResManager.loadKDString("凭证", "SbpzHelper_4", "taxc-tsate-business", new Object[0]);
        }
    }

    /**
     * 判断电子凭证记录与申报表文件任务记录是否匹配
     */
    public static boolean matchSbbfileRecord(DynamicObject declareRecord, DynamicObject sbpz) {
        //对比申报任务记录
        long pzOrgId = sbpz.getLong("org");
        String pzName = sbpz.getString("name");
        Date pzSkssqq = sbpz.getDate("skssqq");
        Date pzSkssqz = sbpz.getDate("skssqz");
        // The voucher's declaretype is resolved by id, while the task's type below is resolved by
        // code, so both sides end as enum values compared by identity.
        DeclareTypeEnum pzDeclareType = DeclareTypeEnum.valueOfId(sbpz.getString("declaretype"));
        long taskOrgId = declareRecord.getLong("org");
        Date taskSkssqq = declareRecord.getDate("skssqq");
        Date taskSkssqz = declareRecord.getDate("skssqz");
        DeclareTypeEnum taskDeclaretype = DeclareTypeEnum.valueOfCode(declareRecord.getString("type"));
        // All six conditions must hold: the name equals the localized SBBFILE name, the orgs are
        // equal, period start and end match as DateUtils-formatted strings, the declaration type
        // enums are the same, and datasource is "1".
        return SbpzHelper.getPznameByExecuteType(ExecuteTypeEnums.SBBFILE).equals(pzName) && taskOrgId == pzOrgId && DateUtils.format(taskSkssqq).equals(DateUtils.format(pzSkssqq))
                && DateUtils.format(taskSkssqz).equals(DateUtils.format(pzSkssqz)) && taskDeclaretype == pzDeclareType && "1".equals(sbpz.getString("datasource"));
    }

    /**
     * 根据任务类型得到生成的电子凭证类型
     */
    public static String getPztypeByTaskType(String taskTypeNumber) {
        // Plain string equality on literals, so null or any unlisted task type gives the QT code.
        if ("SBBFILE".equals(taskTypeNumber)) {
            return PzFileTypeEnum.SBBFILE.getCode();
        } else if ("WSPZ".equals(taskTypeNumber)) {
            return PzFileTypeEnum.WSZM.getCode();
        } else if ("SBJT".equals(taskTypeNumber)) {
            return PzFileTypeEnum.SBJL.getCode();
        } else if ("KKJT".equals(taskTypeNumber)) {
            return PzFileTypeEnum.KKJL.getCode();
        } else {
            return PzFileTypeEnum.QT.getCode();
        }
    }

    /**
     * 获取税种对应的电子凭证中的申报表类型
     *
     * @param declareTypeInPz 电子凭证中的申报表类型
     * @param taxtypeInPz     电子凭证中的税种
     */
    public static List<String> getSbbTemplateType(String declareTypeInPz, String taxtypeInPz) {
        //不知道申报表类型的话先根据税种硬编码枚举定义
        if(StringUtils.isEmpty(declareTypeInPz)){
            // With no declaration type, the tax code alone picks the templates; an unmatched code
            // falls through to the lookup below and returns a single-element list of the given
            // type.
            if ("001".equals(taxtypeInPz)) {
                return Arrays.asList("zzsybnsr", "zzsxgmnsr", "zzsybnsr_hz_zjg", "zzsybnsr_yz_fzjg", "zzsybnsr_yz_zjg", "zzsybnsr_zjg", "zzsybnsr_ybhz");
            } else if ("002".equals(taxtypeInPz)) {
                return Arrays.asList("xfsjfj", "xfsjfj_sbb_hz");
            } else if ("004".equals(taxtypeInPz)) {
                return Collections.singletonList("iit_zhsd_sbb");
            } else if ("003".equals(taxtypeInPz)) {
                return Arrays.asList("qysdsjb", "qysds_hdzs_jb", "qysdsnb", "qysds_hdzs_nb", "qysdsnb_fzjg");
            } else if (tcretTaxMap().values().contains(taxtypeInPz)) {
                return Collections.singletonList("ccxws");
            } else if ("027".equals(taxtypeInPz)) {
                return Collections.singletonList("totf_cjrjybzj");
            } else if ("026".equals(taxtypeInPz)) {
                return Collections.singletonList("whsyjsf");
            }
        }
        // Several tax-specific declaration types fold into ccxws. For example, "yhs" gives
        // ["ccxws"] and "qysdsjb" gives ["qysdsjb","qysds_hdzs_jb"]. Unlike the tax-code branch,
        // the zzsybnsr entry here omits zzsxgmnsr and zzsybnsr_ybhz.
        Map<String, List<String>> specialMap = new HashMap<>(10);
        specialMap.put("zzsybnsr", Arrays.asList("zzsybnsr", "zzsybnsr_hz_zjg", "zzsybnsr_yz_fzjg", "zzsybnsr_yz_zjg", "zzsybnsr_zjg"));
        specialMap.put("xfsjfj", Arrays.asList("xfsjfj", "xfsjfj_sbb_hz"));
        specialMap.put("yhs", Collections.singletonList("ccxws"));
        specialMap.put("fcscztdsys", Collections.singletonList("ccxws"));
        specialMap.put("tcept", Collections.singletonList("ccxws"));
        specialMap.put("tcvvt", Collections.singletonList("ccxws"));
        specialMap.put("qysdsjb", Arrays.asList("qysdsjb", "qysds_hdzs_jb"));
        specialMap.put("qysdsnb", Arrays.asList("qysdsnb", "qysds_hdzs_nb", "qysdsnb_fzjg"));
        specialMap.put("szys_a", Collections.singletonList("ccxws"));

        if (specialMap.containsKey(declareTypeInPz)) {
            return specialMap.get(declareTypeInPz);
        }
        // Any type not in the table maps to itself; for example, "whsyjsf" gives ["whsyjsf"].
        return Collections.singletonList(declareTypeInPz);
    }

    /**
     * 财行税税种编码转基础资料编码
     */
    public static String tcretTaxCodeToBasedataNumber(String code) {
        // HashMap.get returns null for a code not in the table; for example, "fcs" gives "007" and
        // "abc" gives null.
        return tcretTaxMap().get(code);
    }


    /**
     * A new mutable HashMap is built on each call, so callers can change the result without
     * affecting later calls.
     */
    public static Map<String, String> tcretTaxMap() {
        Map<String, String> map = new HashMap<>();
        map.put("yhs", "008");
        map.put("fcs", "007");
        map.put("cztdsys", "009");
        map.put("hbs", "018");
        map.put("ccs", "011");
        map.put("qs", "016");
        map.put("tdzzs", "010");
        map.put("yys", "017");
        map.put("gdzys", "015");
        map.put("zys", "005");
        map.put("szys", "022");
        map.put("qysds", "003");
        return map;
    }
}
