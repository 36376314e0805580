/*
 * Entry point that runs the Spring application with JMS listening enabled; command-line arguments
 * are not passed to it.
 */
package com.valdanix.dbzf.data;

import com.valdanix.common.VortexApplication;

import org.springframework.boot.SpringApplication;
import org.springframework.jms.annotation.EnableJms;

@EnableJms
@VortexApplication
public class DbzfApplication {

    public static void main(final String[] args) {
        SpringApplication.run(DbzfApplication.class);
    }

}
