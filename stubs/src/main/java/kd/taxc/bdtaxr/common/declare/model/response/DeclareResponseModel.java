// Stand-in for the sister app's declaration response model (no member is used by the callers).
package kd.taxc.bdtaxr.common.declare.model.response;

import java.io.Serializable;

public class DeclareResponseModel implements Serializable {

    private static final long serialVersionUID = 1L;
}
