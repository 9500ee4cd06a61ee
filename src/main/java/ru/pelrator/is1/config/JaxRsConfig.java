package ru.pelrator.is1.config;

import jakarta.ws.rs.ApplicationPath;
import jakarta.ws.rs.core.Application;

/**
 * JAX-RS configuration class - minimal configuration for automatic discovery.
 */
@ApplicationPath("/api")
public class JaxRsConfig extends Application {
}
