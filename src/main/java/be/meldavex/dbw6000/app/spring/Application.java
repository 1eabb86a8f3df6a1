/*
 * Boots the Spring application and scans every component under be.meldavex.dbw6000, so beans
 * outside this package are found too.
 */
package be.meldavex.dbw6000.app.spring;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Starts the web application.
 */
@SpringBootApplication(scanBasePackages = "be.meldavex.dbw6000")
public class Application {

    public static void main(String[] args) {
        SpringApplication.run(Application.class, args);
    }
}
