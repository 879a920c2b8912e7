// Stand-in for the sister app's tax-subject (tctb_tax_main) constants.
package kd.taxc.bdtaxr.common.constant.tctb;

public class TaxcMainConstant {

    /** Default select list of tctb_tax_main. */
    public static final String TAXC_ORG_MAIN_FILED = "id,number,name,orgid,orgid.name,taxorg,taxorg.taxpayer,"
            + "taxorg.unifiedsocialcode,taxationsys,taxoffice,status,enable,istaxpayer";
}
