package com.torvibex.orbitx.publisher.service;

import com.torvibex.toolx.network.container.ServiceContainer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The SecretUpdater tool puts secrets into a settings file, kept encoded, where the publisher
 * service reads them: its own secrets and those of its geocoding plugins.
 */
class SecretUpdaterTest {

    @TempDir
    Path data;

    @Test
    void secretsAreUpdatedInASettingsFile() throws Exception {
        /* A plugin's settings file, with a setting of its own. */
        Path settings = Files.createDirectories(data.resolve("geocoding/streets")).resolve("configuration.ini");
        Files.writeString(settings, "url=http\\://localhost\\:8099/geocode\n");

        SecretUpdater.main(new String[] {"-filename:" + settings, "-name:api_key", "-value:k-123"});
        SecretUpdater.main(new String[] {"-filename:" + settings, "-name:user_id", "-value:u-9"});

        /* The file keeps its setting; the secrets are not in plain text. */
        Properties written = new Properties();
        try (FileReader reader = new FileReader(settings.toFile())) {
            written.load(reader);
        }
        assertEquals("http://localhost:8099/geocode", written.getProperty("url"));
        assertFalse(Files.readString(settings).contains("k-123"));

        /* The service finds both secrets of the plugin. */
        MappingService3DM service = PublicationTest.load(new ServiceContainer(), data);
        assertEquals("k-123", service.getGeocodingSecret("geocoding_streets_api_key"));
        assertEquals("u-9", service.getGeocodingSecret("geocoding_streets_user_id"));
        assertNull(service.getGeocodingSecret("geocoding_streets_other"));
        assertNull(service.getGeocodingSecret("geocoding_nowhere_api_key"));
        assertNull(service.getGeocodingSecret("streets_api_key"));

        /* "set" starts the secrets again with the one given. */
        SecretUpdater.main(new String[] {"-filename:" + settings, "-name:api_key", "-value:k-456", "-set:true"});
        assertEquals("k-456", service.getGeocodingSecret("geocoding_streets_api_key"));
        assertNull(service.getGeocodingSecret("geocoding_streets_user_id"));
    }

    @Test
    void theServiceReadsItsOwnSecrets() throws Exception {
        Files.writeString(data.resolve("configuration.ini"), "logging.enabled=false\n");
        SecretUpdater.updateSecret(data.resolve("configuration.ini").toString(), "mail_password", "m-1", false);
        MappingService3DM service = PublicationTest.load(new ServiceContainer(), data);
        assertEquals("m-1", service.getSecrets().getProperty("mail_password"));
        assertEquals("false", service.getConfiguration().getProperty("logging.enabled"));
    }
}
