package com.torvibex.toolx.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.tool.license.LicenseDecoder;
import com.torvibex.tool.license.LicenseKey;
import com.torvibex.tool.license.LicenseTag;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.message.MessagePrinter;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.setting.StringEncoder;
import com.torvibex.tool.start.Start;
import com.torvibex.toolx.license.engine.StandardValidation;
import com.torvibex.toolx.license.ui.activation.LicensePanelActivation;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The license checks refuse what is not a valid license: the program's own path from an installed
 * product to a license request, the license editor, and the rules every key must pass.
 */
class LicenseManagerTest
{
  @TempDir
  static Path systemPath;

  private static File logFile;

  /** Starts like the program, with installed products whose licenses cannot be valid. */
  @BeforeAll
  static void startProgram() throws Exception
  {
    // A local port where no license server listens.
    int port;
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
    {
      port = socket.getLocalPort();
    }
    Start.init(new String[] { "-systempath:" + systemPath });
    logFile = systemPath.resolve("license.log").toFile();
    Message.addListener(new MessagePrinter(logFile, 0, 1 << 22, false));

    // A dongle activation key whose record names no product of ours and no real dongle.
    String dongleRecord = StringEncoder.encode("dn=0&pi=none&ak=none&ar=none");
    String dongleKey = "DONGLEKEY000000000000-D" + dongleRecord.substring(5, dongleRecord.length() - 1);

    Settings.add("license.products", "105,106,301,303");
    Settings.add("license.product.105.name", "Orbit GIS");
    Settings.add("license.product.106.config", "online:dox://localhost:" + port);
    Settings.add("license.product.106.modules", "252");
    Settings.add("license.product.301.config", "installer:NOT-A-LICENSE-STRING");
    Settings.add("license.product.303.config", "activation:" + dongleKey);
  }

  @Test
  void requestForLicensedProductIsRefused()
  {
    List<Boolean> states = new ArrayList<Boolean>();
    LicenseRequest request = new LicenseRequest("106", "Orbit GIS", (r, valid) -> states.add(valid));
    LicenseRequest module = new LicenseRequest("252", "ext_mobile_mapping_publishing", null);
    try
    {
      // The license server gives no answer: the product and its module are refused.
      assertFalse(request.isValid());
      assertNull(request.getLicenseKey());
      assertEquals(List.of(Boolean.FALSE), states);
      assertEquals(118, request.getLicense().isGranted(request).getCode());
      assertFalse(module.isValid());

      // A module that no installed product covers cannot be requested, and tools need an in-house license.
      assertThrows(RuntimeException.class, () -> new LicenseRequest("278", "Feature Extraction Catalog", null));
      assertThrows(RuntimeException.class, LicenseManager::assertInhouse);
    }
    finally
    {
      module.close();
      request.close();
    }
  }

  @Test
  void editorShowsRefusalOfActivationKey() throws Exception
  {
    LicenseRequest request = new LicenseRequest("105", "Orbit GIS", null);
    try
    {
      assertEquals(101, request.getLicense().isGranted(request).getCode());

      LicensePanelActivation panel = new LicensePanelActivation(null, request);
      find(panel.getComponent(), JTextField.class).get(0).setText("ABCDEFGHIJKLMNOPQRSTU");
      find(panel.getComponent(), JButton.class).get(0).doClick();

      // The key is stored for the product, the activation is refused and the editor says why.
      Properties stored = new Properties();
      try (InputStream in = new FileInputStream(systemPath.resolve("system/license.properties").toFile()))
      {
        stored.load(in);
      }
      assertEquals("activation:ABCDEFGHIJKLMNOPQRSTU", stored.getProperty("105"));
      assertFalse(request.isValid());
      String refusal = new LicenseFailure(118, null).getText();
      assertTrue(find(panel.getComponent(), JLabel.class).stream().anyMatch(label -> refusal.equals(label.getText())));
    }
    finally
    {
      request.close();
    }
  }

  @Test
  void keysThatAreNotValidAreRefused()
  {
    String[] here = { "00-11-22-33-44-55" };
    String yesterday = LocalDate.now().minusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE);

    assertEquals(106, StandardValidation.isValid("105", null, key("pi", "999"), here).getCode());
    LicenseKey expired = key("pi", "105", "ed", yesterday);
    assertEquals(105, StandardValidation.isValid("105", null, expired, here).getCode());
    assertEquals(105, StandardValidation.isValidOnline("105", null, expired, here).getCode());
    assertTrue(StandardValidation.getNumberOfValidDays(expired) < 0);
    assertEquals(104, StandardValidation.isValid("105", null, key("pi", "105", "ed", "someday"), here).getCode());
    assertEquals(107, StandardValidation.isValid("105", null, key("pi", "105", "bi", "AA-BB-CC-DD-EE-FF"), here).getCode());
    assertEquals(108, StandardValidation.isValid("105", "254", key("pi", "105", "mi", "252"), here).getCode());

    // A malformed license string is not read, and the product installed with it is refused.
    assertThrows(IllegalArgumentException.class, () -> LicenseDecoder.decode("NOT-A-LICENSE-STRING"));
    LicenseRequest request = new LicenseRequest("301", "Malformed", null);
    try
    {
      assertEquals(104, request.getLicense().isGranted(request).getCode());
      assertFalse(request.isValid());
    }
    finally
    {
      request.close();
    }
  }

  @Test
  void dongleActivationWithoutDongleIsRefused() throws Exception
  {
    LicenseRequest request = new LicenseRequest("303", "Dongle", null);
    try
    {
      assertFalse(request.isValid());
      assertEquals(118, request.getLicense().isGranted(request).getCode());
      // The key was read and the dongle asked: it reported no dongle.
      String log = new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8);
      assertTrue(log.contains("TypeActivation : Failed key error"), log);
    }
    finally
    {
      request.close();
    }
  }

  /* A key of tag names and values. */
  private static LicenseKey key(String... namesAndValues)
  {
    LicenseTag[] tags = new LicenseTag[namesAndValues.length / 2];
    for (int i = 0; i < tags.length; i++)
    {
      tags[i] = new LicenseTag(namesAndValues[2 * i], namesAndValues[2 * i + 1]);
    }
    return new LicenseKey(tags);
  }

  /* The components of a class below a container, in tree order. */
  private static <T> List<T> find(Container container, Class<T> type)
  {
    List<T> found = new ArrayList<T>();
    for (Component component : container.getComponents())
    {
      if (type.isInstance(component))
      {
        found.add(type.cast(component));
      }
      if (component instanceof Container)
      {
        found.addAll(find((Container)component, type));
      }
    }
    return found;
  }
}
