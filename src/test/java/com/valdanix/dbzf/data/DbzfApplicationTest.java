/*
 * Integration test that publishes XML reports to a JMS topic on an in-memory ActiveMQ broker and
 * checks what the application POSTs over HTTP. A JDK HttpServer records each posted JSON array in
 * a shared list and answers with a settable rc. Its URL is injected as staff.send.address before
 * the context starts. Each test resets that state only once the send queue is empty and the
 * listener is subscribed, and it polls with waitFor instead of fixed sleeps.
 */
package com.valdanix.dbzf.data;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.sun.net.httpserver.HttpServer;
import com.valdanix.dbzf.data.thread.SendThread;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jms.config.JmsListenerEndpointRegistry;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.listener.DefaultMessageListenerContainer;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

@SpringBootTest(properties = "spring.activemq.broker-url=vm://localhost?broker.persistent=false")
class DbzfApplicationTest {

    private static final String TOPIC = "mag.gps.topic";
    private static final String DB = "<DeviceType>DB</DeviceType>";

    // what the receiver got, one array a post; it answers rc
    private static final List<JSONArray> posts = new CopyOnWriteArrayList<>();
    /**
     * Volatile because the HttpServer handler thread reads it while the test thread changes it
     * mid-test.
     */
    private static volatile int rc;

    @Autowired
    private JmsTemplate jmsTemplate;
    @Autowired
    private JmsListenerEndpointRegistry registry;

    @DynamicPropertySource
    static void receiver(final DynamicPropertyRegistry properties) throws IOException {
        // Port 0 lets the OS choose a free port, and backlog 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            posts.add(JSON.parseArray(new String(exchange.getRequestBody().readAllBytes())));
            byte[] answer = ("{\"rc\":" + rc + "}").getBytes();
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        // The supplier is evaluated after start(), so it yields the port actually bound.
        properties.add("staff.send.address", () -> "http://localhost:" + server.getAddress().getPort() + "/staff");
    }

    @BeforeEach
    void subscribed() throws InterruptedException {
        // Waiting for the queue to drain stops leftover resends from an earlier test from reaching
        // posts after the clear.
        waitFor(SendThread.queue::isEmpty);
        posts.clear();
        rc = 0;
        // A non-durable topic delivers only to consumers already subscribed, so a report sent
        // before this point would be lost.
        waitFor(((DefaultMessageListenerContainer) registry.getListenerContainers().iterator().next())
                ::isRegisteredWithDestination);
    }

    @Test
    void forwardsDbReportAsStaffRecord() throws InterruptedException {
        jmsTemplate.convertAndSend(TOPIC, report(DB, "0042"));
        waitFor(() -> !posts.isEmpty());
        // The expected gpsTime is the report's local time read in the system default zone, as
        // epoch milliseconds.
        long gpsTime = LocalDateTime.parse("2026-12-17T08:30:00").atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        assertEquals(List.of(JSON.parseObject("{\"deviceId\":\"STAFF0042\",\"lng\":\"116.4\",\"lat\":\"39.9\",\"gpsSpeed\":"
                + "\"4.5\",\"gpsDirection\":\"90\",\"locationMode\":\"1\",\"gpsTime\":" + gpsTime + "}")), posts.get(0));
    }

    @Test
    void resendsRecordUntilAccepted() throws InterruptedException {
        // With rc 1 the receiver signals rejection, so STAFF1 is re-posted while STAFF2 waits
        // behind it.
        rc = 1;
        jmsTemplate.convertAndSend(TOPIC, report(DB, "1"));
        jmsTemplate.convertAndSend(TOPIC, report(DB, "2"));
        waitFor(() -> posts.size() >= 3);
        rc = 0;
        waitFor(() -> deviceIds().contains("STAFF2"));
        List<String> ids = deviceIds();
        assertEquals("STAFF2", ids.get(ids.size() - 1));
        // For example, posts STAFF1 ×4 then STAFF2 give 5 ids, of which 4 are STAFF1.
        assertEquals(ids.size() - 1, Collections.frequency(ids, "STAFF1"));
    }

    @Test
    void dropsOtherDeviceTypesAndNonXmlThenGoesOn() throws InterruptedException {
        jmsTemplate.convertAndSend(TOPIC, report("<DeviceType>GPS</DeviceType>", "3"));
        jmsTemplate.convertAndSend(TOPIC, report("", "4"));
        jmsTemplate.convertAndSend(TOPIC, "not xml");
        jmsTemplate.convertAndSend(TOPIC, report(DB, "5"));
        waitFor(() -> !posts.isEmpty());
        // Exactly one post shows the three earlier messages were dropped without blocking report
        // 5.
        assertEquals(List.of("STAFF5"), deviceIds());
    }

    private static String report(final String type, final String id) {
        return "<Report>" + type + "<DeviceID>" + id + "</DeviceID><Time>2026-12-17 08:30:00</Time><Longitude>116.4"
                + "</Longitude><Latitude>39.9</Latitude><Speed>4.5</Speed><Direction>90</Direction></Report>";
    }

    private static List<String> deviceIds() {
        return posts.stream().map(post -> post.getJSONObject(0).getString("deviceId")).collect(Collectors.toList());
    }

    private static void waitFor(final BooleanSupplier condition) throws InterruptedException {
        // Ten-second limit, after which assertTrue fails the test with "timed out".
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            Thread.sleep(50);
        }
    }

}
