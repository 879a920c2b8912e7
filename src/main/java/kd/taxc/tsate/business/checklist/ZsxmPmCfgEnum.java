/*
 * Maps tax groups to pairs of zsxm code and allowed zspm codes, plus the declare types each group
 * covers. Lookups by zsxm and zspm, or by declare type, return the first matching constant in
 * declaration order, or null. In a zspm list, Pm.ALL accepts any zspm, and Pm.NA lets an empty
 * zspm match. Declare types can repeat across groups, so order decides the result. Example:
 * "qtsf_whtysbb" is listed under both QTSR and SLJSZXSR and resolves to QTSR; "qtsf_fsstysbb"
 * resolves to SLJSZXSR, not JSXZSYXSFSR.
 */
package kd.taxc.tsate.business.checklist;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.taxc.bdtaxr.common.util.string.StringUtil;

public enum ZsxmPmCfgEnum {
    ZZS(
            new Zsxmpm[] {
                    new Zsxmpm("001",       new String[]{Pm.ALL}),
                    new Zsxmpm("019",       new String[]{"302030100"}),
                    new Zsxmpm("020",       new String[]{"302160100"}),
                    new Zsxmpm("006",       new String[]{"101090101","101090201","101090301"})
            },new String[]{"zzsybnsr","zzsxgmnsr"}),
    QYSDS(
            new Zsxmpm[] {
                    new Zsxmpm("003",       new String[]{Pm.ALL})
            },new String[]{"qysdsjb","qysdsnb"}),
    CXS(
            new Zsxmpm[] {
                    new Zsxmpm("007",       new String[]{Pm.ALL}),
                    new Zsxmpm("009",       new String[]{Pm.ALL}),
                    new Zsxmpm("018",       new String[]{Pm.ALL}),
                    new Zsxmpm("008",       new String[]{Pm.ALL}),
                    new Zsxmpm("010",       new String[]{Pm.ALL})
            },new String[]{"ccxws","CCXWS_2022"}),
    CWBB(
            new Zsxmpm[] {
                    new Zsxmpm("035",       new String[]{Pm.ALL})
            },new String[]{"FR0001", "FR0002", "FR0003", "FR0004","FR0011"}),
   QTSR(
            new Zsxmpm[] {
                    new Zsxmpm("028",       new String[]{"0086","0087"})
            },new String[]{"qtsf_whtysbb", "qtsf_tysbb","qtsf_hntysbb"}),
    SLJSZXSR(
            new Zsxmpm[] {
                    new Zsxmpm("030",       new String[]{"0089"})
            },new String[]{"qtsf_whtysbb", "qtsf_tysbb","qtsf_hntysbb","qtsf_fsstysbb"}),
    JSXZSYXSFSR(
            new Zsxmpm[] {
                    new Zsxmpm("031",       new String[]{"0091"})
            },new String[]{"qtsf_fsstysbb"});

    private Zsxmpm[] zsxmPmCodes;

    private String[] declareTypeCodes;

    ZsxmPmCfgEnum(Zsxmpm[] zsxmPmCodes, String[] declareTypeCodes) {
        this.zsxmPmCodes = zsxmPmCodes;
        this.declareTypeCodes = declareTypeCodes;
    }

    public List<String> getDeclareTypeCodes() {
        return Arrays.asList(declareTypeCodes);
    }

    /**
     * Keeps the zsxm codes in the order the pairs were declared.
     */
    public List<String> getZsxmCodes() {
        if (zsxmPmCodes == null || zsxmPmCodes.length == 0) {
            return Collections.emptyList();
        }
        return Arrays.stream(zsxmPmCodes).map(item -> item.getZsxmCode()).collect(Collectors.toList());
    }

    /**
     * Returns the zspm list of the first pair with this zsxm code, or an empty list when no pair
     * has it.
     */
    public List<String> getZspmCode(String zsxmCode) {
        if (zsxmPmCodes == null || zsxmPmCodes.length == 0) {
            return Collections.emptyList();
        }
        Optional<Zsxmpm> op = Arrays.stream(zsxmPmCodes).filter(item -> item.getZsxmCode().equals(zsxmCode)).findFirst();
        return op.isPresent() ? op.get().getZspmCode() : Collections.emptyList();
    }

    /**
     * Example: ("019","302030100") is true; ("019","X") is false; ("001", anything) is true
     * through the wildcard. An unknown zsxm code is false before any zspm is looked at.
     */
    public boolean matchXmAndPm(String zsxmCode, String zspmCode) {
        if (!getZsxmCodes().contains(zsxmCode)) {
            return false;
        }
        List<String> zspms = getZspmCode(zsxmCode);
        if (zspms.contains(Pm.ALL)) {
            return true;
        }
        // An empty zspm (as judged by StringUtil.isEmpty) matches only where the list holds Pm.NA
        // or the wildcard.
        if (StringUtil.isEmpty(zspmCode) && zspms.contains(Pm.NA)) {
            return true;
        }
        return zspms.contains(zspmCode);
    }
    public boolean matchDeclareType(String declareType){
        return getDeclareTypeCodes().contains(declareType);
    }

    /**
     * Returns the first constant whose matchXmAndPm accepts the pair, or null.
     */
    public static ZsxmPmCfgEnum valueOfZsxmAndZspmCode(String zsxmCode, String zspmCode) {
        Optional<ZsxmPmCfgEnum> op = Arrays.stream(values()).filter(item -> {
            return item.matchXmAndPm(zsxmCode,zspmCode);
        }).findFirst();
        return op.isPresent() ? op.get() : null;
    }
    public static ZsxmPmCfgEnum valueOfDeclareTypeCode(String declareTypeCode) {
        Optional<ZsxmPmCfgEnum> op = Arrays.stream(values()).filter(item -> item.getDeclareTypeCodes().contains(declareTypeCode)).findFirst();
        return op.isPresent() ? op.get() : null;
    }
    /**
     * Marker values placed in zspm lists: ALL accepts every zspm, and NA accepts an empty one.
     */
    private static class Pm{
        private static final String ALL = "*";
        private static final String NA  = "NA";
    }
}
