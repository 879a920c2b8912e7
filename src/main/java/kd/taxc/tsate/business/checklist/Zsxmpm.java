/*
 * Pairs one zsxm code with its allowed zspm codes. getZspmCode returns an empty list for a null or
 * empty array; otherwise it returns a fixed-size list view backed by the array.
 */
package kd.taxc.tsate.business.checklist;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Zsxmpm {
    String zsxmCode;
    String[] zspmCode;

    public Zsxmpm(String zsxmCode, String[] zspmCode) {
        this.zsxmCode = zsxmCode;
        this.zspmCode = zspmCode;
    }

    public String getZsxmCode() {
        return zsxmCode;
    }

    public List<String> getZspmCode() {
        if (zspmCode == null || zspmCode.length == 0) {
            return Collections.emptyList();
        }
        return Arrays.asList(zspmCode);
    }

}
