/*
 * Carries one staff GPS fix from the XML listener to the sender thread, which posts it as JSON;
 * Lombok generates the accessors and toString.
 */
package com.valdanix.dbzf.data.dto;

import lombok.Data;

@Data
public class StaffDataDto {

    private String deviceId;
    /**
     * 定位方式
     */
    private String locationMode;
    /**
     * gps定位时间
     */
    private Long gpsTime;
    /**
     * 经度
     */
    private String lng;
    /**
     * 纬度
     */
    private String lat;
    /**
     * gps速度
     */
    private String gpsSpeed;
    /**
     * gps 方向
     */
    private String gpsDirection;

}
