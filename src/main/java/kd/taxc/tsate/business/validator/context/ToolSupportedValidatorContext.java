/*
 * Base context that creates the common configuration and the tax-subject domain object on first
 * request, then hands back the same instance on every later call for the lifetime of this context.
 */
package kd.taxc.tsate.business.validator.context;

import kd.taxc.bdtaxr.business.tctb.taxmain.TaxmainDomain;
import kd.taxc.tsate.business.config.TsateCommonConfig;

public class ToolSupportedValidatorContext extends ValidatorContext {

    /**
     * 申报业务通用配置
     */
    private TsateCommonConfig tsateCommonConfig;

    /**
     * 税务主体领域对象
     */
    private TaxmainDomain taxmainDomain;


    public TsateCommonConfig getTsateCommonConfig() {
        if (tsateCommonConfig == null) {
            tsateCommonConfig = TsateCommonConfig.getInstance();
        }
        return tsateCommonConfig;
    }

    public TaxmainDomain getTaxmainDomain() {
        if (taxmainDomain == null) {
            taxmainDomain = new TaxmainDomain();
        }
        return taxmainDomain;
    }
}
