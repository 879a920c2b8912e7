package kd.taxc.tsate.business.validator.context;

/**
 * 校验器上下文
 */
public class ValidatorContext {

}
