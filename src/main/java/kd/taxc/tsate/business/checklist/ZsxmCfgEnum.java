/*
 * Deprecated mapping from tax groups to their zsxm codes and declare type codes. Each static
 * lookup scans the constants in declaration order and returns the first group listing the code, or
 * null. ZsxmPmCfgEnum carries the same groups with zspm codes added.
 */
package kd.taxc.tsate.business.checklist;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

@Deprecated
public enum ZsxmCfgEnum {
    ZZS(new String[]{"001", "019", "020", "006"},new String[]{"zzsybnsr","zzsxgmnsr"}),
    QYSDS(new String[]{"003"},new String[]{"qysdsjb","qysdsnb"}),
    CXS(new String[]{"007", "009","018","008"},new String[]{"ccxws"}),
    CWBB(new String[]{"035"},new String[]{"FR0001", "FR0002", "FR0003", "FR0004","FR0011"});


    private String[] zsxmCodes;

    private String[] declareTypeCodes;

    ZsxmCfgEnum(String[] zsxmCodes, String[] declareTypeCodes) {
        this.zsxmCodes = zsxmCodes;
        this.declareTypeCodes = declareTypeCodes;
    }

    public String[] getZsxmCodes() {
        return zsxmCodes;
    }

    public String[] getDeclareTypeCodes() {
        return declareTypeCodes;
    }

    /**
     * Linear scan over all constants. Example: "019" returns ZZS; an unlisted code returns null.
     */
    public static ZsxmCfgEnum valueOfZsxmCode(String zsxmCode) {
        Optional<ZsxmCfgEnum> op = Arrays.stream(values()).filter(item -> {
            List<String> zsxms = Arrays.asList(item.getZsxmCodes());
            return zsxms.contains(zsxmCode);
        }).findFirst();
        return op.isPresent() ? op.get() : null;
    }

    /**
     * Same scan over declare type codes. Example: "qysdsnb" returns QYSDS.
     */
    public static ZsxmCfgEnum valueOfDeclareTypeCode(String declareTypeCode) {
        Optional<ZsxmCfgEnum> op = Arrays.stream(values()).filter(item -> {
            List<String> declareTypeCodes = Arrays.asList(item.getDeclareTypeCodes());
            return declareTypeCodes.contains(declareTypeCode);
        }).findFirst();
        return op.isPresent() ? op.get() : null;
    }
}
