/*
 * Maps each tax source type to the matcher class that locates its sub-table rows. A caller passes
 * a TaxSourceTypeEnum, valueOfTaxsourceType finds the constant, and getRowMatcherInstance builds a
 * new matcher through that class's no-argument constructor. A type with no constant here yields
 * null rather than an error, while a failed construction throws KDBizException.
 */
package kd.taxc.tsate.business.taxsource.matcher;

import kd.bos.exception.KDBizException;
import kd.taxc.bdtaxr.common.meta.matcher.IMetaXmlRowMatcher;
import kd.taxc.tsate.common.constant.taxsource.TaxSourceTypeEnum;

public enum TaxsourceRowMatcherEnum {

    FCJCXX_MATCHER(TaxSourceTypeEnum.FCJCXX,FcjcxxRowMatcher.class),
    FCCZXX_MATCHER(TaxSourceTypeEnum.FCCZXX,FcczxxRowMatcher.class),
    TDSYXX_MATCHER(TaxSourceTypeEnum.TDSYXX,TdsyxxRowMatcher.class),
    CLSYXX_MATCHER(TaxSourceTypeEnum.CLSYXX,ClsyxxRowMatcher.class),
    CBSYXX_MATCHER(TaxSourceTypeEnum.CBSYXX,CbsyxxRowMatcher.class);

    private TaxSourceTypeEnum taxSourceTypeEnum;
    private Class<IMetaXmlRowMatcher> rowMatcherClass;

    /**
     * The raw Class argument is stored in a Class<IMetaXmlRowMatcher> field without a check. Each
     * of the five listed classes implements that interface.
     */
    TaxsourceRowMatcherEnum(TaxSourceTypeEnum taxSourceTypeEnum, Class rowMatcherClass) {
        this.taxSourceTypeEnum = taxSourceTypeEnum;
        this.rowMatcherClass = rowMatcherClass;
    }

    public TaxSourceTypeEnum getTaxSourceTypeEnum() {
        return taxSourceTypeEnum;
    }

    public Class getRowMatcherClass() {
        return rowMatcherClass;
    }


    public static TaxsourceRowMatcherEnum  valueOfTaxsourceType( TaxSourceTypeEnum taxSourceTypeEnum ) {
        for ( TaxsourceRowMatcherEnum  taxsourceRowMatcherEnum : values ()) {
            // Enum constants are singletons, so == is enough here. A null argument matches no
            // constant, and null is returned.
            if( taxsourceRowMatcherEnum.getTaxSourceTypeEnum() == taxSourceTypeEnum   ){
                return taxsourceRowMatcherEnum;
            }
        }
        return null;
    }


    public IMetaXmlRowMatcher getRowMatcherInstance(){
        try {
            // Class.newInstance needs an accessible no-argument constructor, which each listed
            // matcher has by default. Every call creates a separate object.
            return this.rowMatcherClass.newInstance();
        } catch( Exception e  ){
              // Any exception becomes a KDBizException with a fixed message, and the original
              // exception is not attached as its cause.
              throw new KDBizException("rowMatcherClass init erro");
        }
    }

    /**
     * For an unmapped type this returns null instead of throwing, so the caller has to check the
     * result before use.
     */
    public static IMetaXmlRowMatcher getRowMatcherInstance(TaxSourceTypeEnum taxSourceTypeEnum){
        TaxsourceRowMatcherEnum rowMatcherEnum= valueOfTaxsourceType(taxSourceTypeEnum);
        if(rowMatcherEnum!=null ){
            return  rowMatcherEnum.getRowMatcherInstance();
        }
        return null;
    }
}
