/*
 * Contract to start a declaration by id and read its task status.
 */
package kd.taxc.tsate.business.task.declare.process;

public interface IDeclareProcess {
    boolean startDeclare(Long declareId);

    String getTaskStatus(Long declareId);

}
