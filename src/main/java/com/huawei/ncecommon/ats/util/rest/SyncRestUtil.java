/*
 * Static helpers that send synchronous HTTP calls through the Restful client obtained from
 * RestfulFactory for "https". postRestResponse serializes any input object to JSON with Jackson,
 * and getRestResponse copies caller headers onto a GET. Both always set a JSON Content-Type
 * header. Neither throws to the caller: missing required input or a caught ServiceException (and,
 * for POST, a serialization error) yields Optional.empty(). A present Optional only means a
 * response came back, so callers must still inspect its status.
 */
package com.huawei.ncecommon.ats.util.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.util.restclient.Restful;
import com.huawei.bsp.roa.util.restclient.RestfulFactory;
import com.huawei.bsp.roa.util.restclient.RestfulParametes;
import com.huawei.bsp.roa.util.restclient.RestfulResponse;

import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * 功能描述 对外开放接口调用请求报文模板
 * 
 */
@Slf4j
public final class SyncRestUtil
{
    
    /**
     * Private so the utility is used only through its static methods.
     */
    private SyncRestUtil()
    {
    }
    
    /**
     * post同步示例代码
     *
     * @param input
     *            (请求参数结构体)
     * @param url
     *            (接口URL)
     * @param instancName
     *            (实例名 若为空则不添加)
     * @return Optional<RestfulResponse> (返回根据返回状态来具体判断)
     */
    public static <T> Optional<RestfulResponse> postRestResponse(T input,
                                                                 String url,
                                                                 String instancName)
    {
        log.warn("[SYNC-L]postRestResponse instancName is:{}, URL is:{}", instancName, url);
        // Both a non-null input and a non-empty URL are required; failing either skips straight to
        // the empty result at the end.
        if (input != null && StringUtils.isNotEmpty(url))
        {
            
            try
            {
                // A fresh mapper per call with default settings, so no serialization configuration
                // is shared between calls.
                ObjectMapper mapper = new ObjectMapper();
                
                // Throws JsonProcessingException for objects Jackson cannot serialize, which the
                // catch below turns into an empty result.
                String json = mapper.writeValueAsString(input);
                
                RestfulParametes restParametes = new RestfulParametes();
                // 设置请求入参
                restParametes.setRawData(json);
                restParametes.putHttpContextHeader("Content-Type",
                                                   "application/json");
                // The backend header is sent only when an instance name is given; null or ""
                // leaves it off.
                if (StringUtils.isNotEmpty(instancName))
                {
                    restParametes.putHttpContextHeader("XX-Backend", instancName);
                }
                
                // 获取客户端实例,协议https
                Restful rest = RestfulFactory.getRestInstance("https");
                
                // Wraps whatever the client returns, including error statuses, because only
                // ServiceException counts as failure here.
                return Optional.of(rest.post(url, restParametes));
                
            }
            catch (ServiceException | JsonProcessingException e)
            {
                log.error("[SYNC-H]getRestResponse catch ServiceException", e);
                return Optional.empty();
            }
            
        }
        // Reached when input is null or the URL is null or empty, despite the log text.
        log.warn("[SYNC-M]intput is null");
        return Optional.empty();
    }
    
    /**
     * get同步示例代码
     *
     * @param url
     *            (接口URL)
     * @param headerParamMap
     *            (可变请求头)
     * @return RestfulResponse(返回根据返回状态来具体判断)。
     */
    public static <T> Optional<RestfulResponse> getRestResponse(String url,
                                                                Map<String, String> headerParamMap)
    {
        log.warn("[SYNC-L]getRestResponse  URL is:{}", url);
        // Only the URL is required; a null header map is allowed.
        if (StringUtils.isEmpty(url))
        {
            log.warn("[SYNC-M]intput is null");
            return Optional.empty();
        }
        
        try
        {
            
            RestfulParametes restParametes = new RestfulParametes();
            
            // 设置http的消息头
            restParametes.putHttpContextHeader("Content-Type",
                                               "application/json");
            
            // Caller headers are written after the default Content-Type, so they are added on top
            // of it.
            if (null != headerParamMap)
            {
                for (Map.Entry<String, String> headerEntry : headerParamMap.entrySet())
                {
                    restParametes.putHttpContextHeader(headerEntry.getKey(), headerEntry.getValue());
                }
            }
            
            // 获取客户端实例,协议https
            Restful rest = RestfulFactory.getRestInstance("https");
            
            // As with POST, any returned response is wrapped whatever its HTTP status.
            return Optional.of(rest.get(url, restParametes));
            
        }
        catch (ServiceException e)
        {
            log.error("[SYNC-H]getRestResponse catch ServiceException", e);
            return Optional.empty();
        }
    }
    
}
