// Stands in for the ERP platform's operation context: one per thread.
package kd.bos.context;

public class OperationContext {

    private static final ThreadLocal<OperationContext> CURRENT = new ThreadLocal<>();

    public static OperationContext get() {
        OperationContext oc = CURRENT.get();
        if (oc == null) {
            oc = new OperationContext();
            CURRENT.set(oc);
        }
        return oc;
    }

    /** Stand-in only: installs the current thread's operation context (null drops it). */
    public static void set(OperationContext oc) {
        if (oc == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(oc);
        }
    }
}
