/*
 * Holds one shared Jackson ObjectMapper that leaves null properties out of output and accepts
 * string values of up to 50,000,000 characters when reading.
 */
package kd.bos.olap.repairTools

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.core.StreamReadConstraints
import com.fasterxml.jackson.databind.ObjectMapper

object JsonHelper {
    val mapper: ObjectMapper = ObjectMapper()

    /**
     * Runs once, on the first access to the object, so every caller gets the configured mapper.
     */
    init {
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL)
        mapper.factory.setStreamReadConstraints(
            StreamReadConstraints.builder().maxStringLength(50000000).build())
    }
}
