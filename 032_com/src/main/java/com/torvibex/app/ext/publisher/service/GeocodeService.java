/*
 * Serves geocode plugin assets over HTTP. doOperation picks a handler by the operation name,
 * ignoring case: GetPluginIcon looks the plugin up by name and returns its icon, and
 * GetPluginScript returns the plugin's script text from the publisher service. Both handlers need
 * the PluginName parameter and answer a 400 ErrorResponse without it. Any other operation gets
 * null, and no request needs a license.
 */
package com.torvibex.app.ext.publisher.service;

import com.torvibex.app.ext.publisher.model.PublicationGeocodePlugin;
import com.torvibex.app.ext.publisher.publics.I_PublisherService;
import com.torvibex.app.ext.publisher.util.ErrorResponse;
import com.torvibex.app.ext.publisher.util.ImageResponse;
import com.torvibex.app.ext.publisher.util.RawResponse;
import com.torvibex.app.ext.publisher.util.ServiceUser;
import com.torvibex.services.login.publics.Login;
import com.torvibex.tool.http.query.HTTPQuery;
import com.torvibex.tool.http.query.ParameterDefinition;
import com.torvibex.tool.http.streams.RequestHeaderReader;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_ServiceContainer;

import java.io.InputStream;
import java.util.List;

public final class GeocodeService extends AbstractService {

  /**
   * Has a null default, so an absent PluginName comes back as null, which both handlers test for
   * before going on.
   */
  private final static ParameterDefinition pluginNameParameter = new ParameterDefinition("PluginName", false, null);

  /**
   * Constructor.
   *
   * @param serviceContainer The service container.
   * @param publisherService The publisher service.
   * @throws Exception If an error occurred.
   */
  public GeocodeService(I_ServiceContainer serviceContainer, I_PublisherService publisherService) throws Exception {

    super("Publisher", serviceContainer);
  }

  @Override
  public final String getName() {
    return "GeocodeService";
  }

  public final Object getPluginScript(HTTPQuery query) throws Exception {
    String pluginName = query.getParameterValue(pluginNameParameter);
    if (pluginName == null) {
      return new ErrorResponse(400, "missing_parameter", "Missing parameter '" + pluginNameParameter.getName() + "'");
    }

    // The script is turned into bytes with the platform default charset and sent as JavaScript.
    String pluginScript = getPublisherService().getGeocodePluginScript(pluginName);
    return new RawResponse("text/javascript", pluginScript.getBytes());
  }

  @Override
  public final boolean isRequestRequiresLicense(String operation) {

    //no license is required for these requests.
    return false;
  }

  @Override
  protected final Object doOperation(String operation, Login login, ServiceUser serviceUser, RequestHeaderReader requestHeader,
      HTTPQuery query, InputStream requestBody) throws Exception {

    Message.print("GeocodeService", "Running request '" + operation + "'");

    if (operation.equalsIgnoreCase("GetPluginIcon")) {
      String pluginName = query.getParameterValue(pluginNameParameter);
      if (pluginName == null) {
        return new ErrorResponse(400, "missing_parameter", "Missing parameter '" + pluginNameParameter.getName() + "'");
      }

      List<PublicationGeocodePlugin> plugins = getPublisherService().listGeocodePlugins();
      PublicationGeocodePlugin plugin = null;
      // Scans the listed plugins for a case-sensitive exact name match. The first match wins, so
      // any later plugin with the same name is never reached.
      for (PublicationGeocodePlugin otherPlugin : plugins) {
        if (otherPlugin.name.equals(pluginName)) {
          plugin = otherPlugin;
          break;
        }
      }

      // An unknown plugin and a known plugin with no icon both give the same 404.
      if (plugin == null || plugin.icon == null) {
        return new ErrorResponse(404, "not_found", "Plugin icon not found for plugin '" + pluginName + "'");
      }

      return new ImageResponse(plugin.icon, "png", 90);
    } else if (operation.equalsIgnoreCase("GetPluginScript")) {
      return getPluginScript(query);
    }

    // Operations not matched above fall through to a null result.
    return null;
  }
}
