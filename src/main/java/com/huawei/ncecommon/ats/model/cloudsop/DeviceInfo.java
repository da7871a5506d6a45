/*
 * Holds a device id read from JSON; unknown JSON fields are ignored, and Lombok generates the
 * accessors, equals, hashCode and toString.
 */
package com.huawei.ncecommon.ats.model.cloudsop;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * 固定网络网元查询结果中的设备信息
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class DeviceInfo
{
    
    @JsonProperty
    private String deviceId;
    
}
