/*
 * Declares an empty business class with no fields or methods.
 */
package kd.taxc.tsate.business.task.declare;

public class TsateDelcareTaskBusiness {
}
