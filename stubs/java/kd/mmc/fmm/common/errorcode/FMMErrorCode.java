// Stand-in for the factory-model app's error codes.
package kd.mmc.fmm.common.errorcode;

import kd.bos.exception.ErrorCode;

public class FMMErrorCode {
    public static final ErrorCode DEFAULT_VALUE_ERROR = new ErrorCode("fmm.default_value_error", "%s");
}
