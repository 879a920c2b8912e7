/*
 * Maps a declaration template type code to a tax category id in bd_taxcategory. The code is first
 * converted directly by SbpzHelper. If that fails, the template types of a fixed list of grouped
 * tax numbers are searched. The id is then read by tax number.
 */
package kd.taxc.tsate.business;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.taxc.tsate.business.sbpz.SbpzHelper;

/**
 * 申报表模板类型与税种（bd_taxcategory）的对应
 */
public class TemplateTaxtypeMappingBusiness {

    /**
     * 一个税种对应若干模板类型的税种编码（财行税小税种按税种编码单独对应）
     */
    private static final List<String> TAX_NUMBERS = Arrays.asList("001", "002", "003", "004", "026", "027");

    /**
     * 按模板类型取税种id，无对应返回null
     */
    public static Long getTaxcTypeIdObjByTepType(String declareTypeCode) {
        if (StringUtils.isEmpty(declareTypeCode)) {
            return null;
        }
        // The direct conversion is tried first, and null means it has no one-to-one tax number for
        // this template type.
        String taxNumber = SbpzHelper.tcretTaxCodeToBasedataNumber(declareTypeCode);
        if (taxNumber == null) {
            // The fallback scans TAX_NUMBERS in list order, and the first number whose template
            // types contain the code wins, so the list order decides any overlap.
            for (String number : TAX_NUMBERS) {
                if (SbpzHelper.getSbbTemplateType(null, number).contains(declareTypeCode)) {
                    taxNumber = number;
                    break;
                }
            }
        }
        if (taxNumber == null) {
            return null;
        }
        // A tax number with no bd_taxcategory row yields null instead of an id.
        DynamicObject taxType = QueryServiceHelper.queryOne("bd_taxcategory", "id", new QFilter[]{new QFilter("number", "=", taxNumber)});
        return taxType == null ? null : taxType.getLong("id");
    }
}
