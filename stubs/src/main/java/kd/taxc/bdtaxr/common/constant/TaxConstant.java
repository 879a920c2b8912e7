// Stand-in for the sister app's tax constants.
package kd.taxc.bdtaxr.common.constant;

import kd.bos.dataentity.resource.ResManager;

public class TaxConstant {

    /** Name of the property tax, as stored in tcret_ccxws_zb_hb.taxtype. */
    public static String getFcsName() {
        return ResManager.loadKDString("房产税", "TaxConstant_0", "taxc-bdtaxr-common");
    }
}
