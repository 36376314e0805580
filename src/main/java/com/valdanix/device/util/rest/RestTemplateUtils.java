package com.valdanix.device.util.rest;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestTemplate;

public class RestTemplateUtils {

    private static final RestTemplate restTemplate = new RestTemplate();

    /**
     * POSTs the body as JSON and returns the answer as a JSONObject; a failed call throws.
     */
    public static JSONObject post(final String url, final Object body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        String answer = restTemplate.postForObject(url, new HttpEntity<>(JSON.toJSONString(body), headers), String.class);
        return JSON.parseObject(answer);
    }

}
