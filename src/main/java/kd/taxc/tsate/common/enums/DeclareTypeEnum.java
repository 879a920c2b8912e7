/*
 * Catalogue of declaration template types. Each holds a code that doubles as its id, plus a
 * Chinese default name. getName resolves the name through the resource manager, and the two
 * lookups search for an exact code.
 */
package kd.taxc.tsate.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 申报表类型（模板类型）
 * code：模板类型编码；id：申报类型基础资料主键，与模板类型编码相同；name：显示名称
 */
public enum DeclareTypeEnum {

    ZZSYBNSR("zzsybnsr", "增值税及附加税费申报表（一般纳税人适用）"),
    ZZSXGMNSR("zzsxgmnsr", "增值税及附加税费申报表（小规模纳税人适用）"),
    ZZSYBNSR_YBHZ("zzsybnsr_ybhz", "增值税一般纳税人汇总申报表"),
    ZZSYBNSR_HZ_ZJG("zzsybnsr_hz_zjg", "增值税汇总纳税总机构申报表"),
    ZZSYBNSR_YZ_FZJG("zzsybnsr_yz_fzjg", "增值税预征分支机构申报表"),
    ZZSYBNSR_YZ_ZJG("zzsybnsr_yz_zjg", "增值税预征总机构申报表"),
    ZZSYBNSR_ZJG("zzsybnsr_zjg", "增值税总机构申报表"),
    QYSDSJB("qysdsjb", "企业所得税月（季）度预缴纳税申报表（A类）"),
    QYSDS_HDZS_JB("qysds_hdzs_jb", "企业所得税月（季）度预缴纳税申报表（B类）"),
    QYSDSNB("qysdsnb", "企业所得税年度纳税申报表（A类）"),
    QYSDS_HDZS_NB("qysds_hdzs_nb", "企业所得税年度纳税申报表（B类）"),
    QYSDSNB_FZJG("qysdsnb_fzjg", "企业所得税汇总纳税分支机构分配表"),
    XFSJFJ("xfsjfj", "消费税及附加税费申报表"),
    XFSJFJ_SBB_HZ("xfsjfj_sbb_hz", "消费税及附加税费汇总申报表"),
    IIT_ZHSD_SBB("iit_zhsd_sbb", "个人所得税综合所得申报表"),
    CCXWS("ccxws", "财产和行为税纳税申报表"),
    TCVVT("tcvvt", "车船税申报表"),
    TCEPT("tcept", "环境保护税申报表"),
    SZYS_A("szys_a", "水资源税申报表"),
    YHS("yhs", "印花税申报表"),
    FCSCZTDSYS("fcscztdsys", "房产税城镇土地使用税申报表"),
    TOTF_CJRJYBZJ("totf_cjrjybzj", "残疾人就业保障金申报表"),
    WHSYJSF("whsyjsf", "文化事业建设费申报表"),
    QTSF_TYSBB("qtsf_tysbb", "通用申报表"),
    QTSF_FSSTYSBB("qtsf_fsstysbb", "非税收入通用申报表"),
    QTSF_WHTYSBB("qtsf_whtysbb", "文化事业建设费通用申报表"),
    QTSF_HNTYSBB("qtsf_hntysbb", "海南通用申报表"),
    /**
     * The financial report codes are uppercase, and the lookups are case-sensitive, so
     * valueOfCode("fr0001") returns null.
     */
    FR0001("FR0001", "财务报表（企业会计准则一般企业）"),
    FR0002("FR0002", "财务报表（小企业会计准则）"),
    FR0003("FR0003", "财务报表（企业会计制度）"),
    FR0004("FR0004", "财务报表（企业会计准则已执行新准则）"),
    FR0011("FR0011", "财务报表（其他）"),
    ZDSYBS_JD("zdsybs_jd", "重点税源报送（季报）"),
    ZDSYBS_YD("zdsybs_yd", "重点税源报送（月报）");

    private final String code;

    private final String name;

    DeclareTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getId() {
        // The id is the code itself, so valueOfId and valueOfCode always give the same answer.
        return code;
    }

    public String getName() {
        // The resource id comes from the constant name, for example "DeclareTypeEnum_YHS", and the
        // stored Chinese name serves as the default text.
        return ResManager.loadKDString(name, "DeclareTypeEnum_" + name(), "taxc-tsate-common");
    }

    public static DeclareTypeEnum valueOfCode(String code) {
        for (DeclareTypeEnum item : values()) {
            if (item.code.equals(code)) {
                return item;
            }
        }
        return null;
    }

    public static DeclareTypeEnum valueOfId(String id) {
        for (DeclareTypeEnum item : values()) {
            if (item.getId().equals(id)) {
                return item;
            }
        }
        return null;
    }
}
