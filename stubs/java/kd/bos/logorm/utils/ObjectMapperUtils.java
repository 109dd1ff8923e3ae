// Stand-in for the host platform's ObjectMapperUtils: hands out a Jackson ObjectMapper.
package kd.bos.logorm.utils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class ObjectMapperUtils {
    /** A mapper that fails on properties the target class lacks only when failOnUnknown is true. */
    public static ObjectMapper getMapper(boolean failOnUnknown) {
        return new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, failOnUnknown);
    }
}
