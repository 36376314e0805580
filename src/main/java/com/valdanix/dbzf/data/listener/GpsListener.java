/*
 * Receives XML position messages from a JMS topic, turns those whose DeviceType is DB into a staff
 * DTO and hands them to the sender thread's shared queue. process is the listener entry point and
 * calls transData, which returns null for other device types so those messages are dropped. Parse
 * and queue failures are only logged, so the message is not retried here.
 */
package com.valdanix.dbzf.data.listener;

import com.valdanix.dbzf.data.dto.StaffDataDto;
import com.valdanix.dbzf.data.thread.SendThread;

import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jms.annotation.JmsListener;
import org.springframework.stereotype.Component;
import org.xml.sax.SAXException;

@Component
public class GpsListener {

    private static final Logger log = LoggerFactory.getLogger(GpsListener.class);

    @JmsListener(destination = "mag.gps.topic")
    public void process(final String message) {
        log.info("receive" + message);
        try {
            StaffDataDto dto = transData(message);
            if (dto != null) {
                // put blocks while the queue already holds 100 entries, so a stalled sender holds
                // this listener up.
                SendThread.queue.put(dto);
            }
        } catch (InterruptedException | DocumentException | ParseException e) {
            log.error(e.getMessage(), e);
            // Restores the interrupt flag that put cleared when it threw.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private StaffDataDto transData(final String message) throws DocumentException, ParseException {
        StaffDataDto dto = new StaffDataDto();
        // external entities and DTDs are not resolved
        SAXReader reader = new SAXReader();
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            throw new DocumentException(e);
        }
        Document document = reader.read(new StringReader(message));
        Element rootElem = document.getRootElement();
        // Only DB devices are handled; a missing DeviceType element also returns null.
        if (!"DB".equals(rootElem.elementText("DeviceType"))) {
            return null;
        }
        // A DeviceID of 12 becomes STAFF12.
        dto.setDeviceId("STAFF" + rootElem.elementText("DeviceID"));
        dto.setGpsDirection(rootElem.elementText("Direction"));
        dto.setGpsSpeed(rootElem.elementText("Speed"));
        String time = rootElem.elementText("Time");
        // Time is parsed in the JVM default time zone and stored as epoch milliseconds.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dto.setGpsTime(sdf.parse(time).getTime());//定位时间
        // 经纬度
        dto.setLng(rootElem.elementText("Longitude"));
        dto.setLat(rootElem.elementText("Latitude"));
        // Every record is tagged with location mode 1.
        dto.setLocationMode("1");
        return dto;
    }

}
