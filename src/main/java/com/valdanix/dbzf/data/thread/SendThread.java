/*
 * Forwards queued staff records to a REST endpoint one at a time on a background thread that
 * starts after bean construction and is interrupted on shutdown. The listener fills the static
 * queue; process peeks at the head, posts it in a one-element list and removes it only once the
 * reply's rc is 0, so a rejected record is resent until accepted and later records wait behind it.
 */
package com.valdanix.dbzf.data.thread;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.valdanix.dbzf.data.dto.StaffDataDto;
import com.valdanix.device.util.rest.RestTemplateUtils;

import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class SendThread implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(SendThread.class);
    @Value("${staff.send.address}")
    private String sendAddress;

    /**
     * Static and shared with the listener; with capacity 100, put blocks once it is full.
     */
    public static LinkedBlockingDeque<StaffDataDto> queue = new LinkedBlockingDeque<>(100);

    private final Thread thread = new Thread(this);

    @PostConstruct
    private void init() {
        thread.start();
    }

    @PreDestroy
    private void destroy() {
        thread.interrupt();
    }

    @Override
    public void run() {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                process();
            } catch (InterruptedException e) {
                // An interrupt during a sleep in process ends the thread.
                return;
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                try {
                    // Waits a second after any other failure, such as a failed post, before
                    // retrying the same head record.
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    log.error(e.getMessage(), e);
                    return;
                }
            }
        }
    }

    private void process() throws Exception {
        StaffDataDto dto = queue.peek();
        if (dto == null) {
            Thread.sleep(100);
            return;
        }
        List<StaffDataDto> dtos = Lists.newArrayList();
        dtos.add(dto);
        JSONObject result = RestTemplateUtils.post(sendAddress, dtos);
        log.info("send: " + dto.toString() + "result: " + result);

        if (result.getInteger("rc") != 0) {
            return;
        }
        queue.poll();
    }
}
