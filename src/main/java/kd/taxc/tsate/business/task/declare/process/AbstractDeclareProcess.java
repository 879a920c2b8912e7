/*
 * Abstract declare process adding two channel hooks; the interface methods remain unimplemented.
 */
package kd.taxc.tsate.business.task.declare.process;

public abstract class AbstractDeclareProcess implements IDeclareProcess {
    abstract String channelStartDeclare();

    abstract String channelGetDeclareStatus();

}
