/*
 * Holds a JSON response body made of a truncation flag, a marker string and a list of DeviceInfo
 * entries; Jackson skips unknown fields and Lombok generates the accessors.
 */
package com.huawei.ncecommon.ats.model.cloudsop;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;

@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class QueryFixedNetworkElementOutput
{
    
    @JsonProperty
    private boolean isTruncated;
    
    @JsonProperty
    private String marker;
    
    @JsonProperty
    private List<DeviceInfo> objList;
    
}
