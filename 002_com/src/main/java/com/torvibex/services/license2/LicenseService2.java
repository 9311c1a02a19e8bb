/*
 * Network service provider that answers liveness and version requests and, for administrators
 * only, encodes and decodes license strings. The container calls load, which refuses to start
 * unless the current user and host form one of a few fixed pairs. load also stores the container
 * and sets the running flag that process checks; unload clears that flag. process dispatches on
 * the request's class: check and version requests need no login. Decode and encode requests first
 * confirm, through the container's login and user services, that the caller is an administrator,
 * repeat the host check, then convert between a license string and a comma-separated name=value
 * list.
 */
package com.torvibex.services.license2;

import com.torvibex.services.license2.request.DecodeLicenseRequest;
import com.torvibex.services.license2.request.DecodeLicenseResponse;
import com.torvibex.services.license2.request.EncodeLicenseRequest;
import com.torvibex.services.license2.request.EncodeLicenseResponse;
import com.torvibex.services.login.publics.ILoginService;
import com.torvibex.services.login.publics.Login;
import com.torvibex.services.user.publics.IUserService;
import com.torvibex.tool.Versions;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.license.LicenseDecoder;
import com.torvibex.tool.license.LicenseKey;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.CheckReply;
import com.torvibex.tool.network.CheckRequest;
import com.torvibex.tool.network.GetVersionReply;
import com.torvibex.tool.network.GetVersionRequest;
import com.torvibex.tool.network.I_ServiceContainer;
import com.torvibex.tool.network.I_ServiceProvider;
import com.torvibex.tool.network.ServiceDeclaration;
import com.torvibex.tool.setting.Settings;

public final class LicenseService2 implements I_ServiceProvider
 {
   /**
    * Set by load and used by checkAdministrator to look up the login and user services by name, so
    * decode and encode requests depend on load having run.
    */
   private       I_ServiceContainer   container;
   private       ServiceDeclaration   declaration;

   /**
    * Starts false; process throws until load succeeds, and throws again after unload.
    */
   private       boolean              running;

   @Override
   public final void load(I_ServiceContainer container,ServiceDeclaration declaration) throws Exception
    {
      // Runs before any field is set, so on a host outside the allowed pairs load throws and the
      // service never becomes running.
      checkHost();

     this.container = container;
     this.declaration = declaration;

     running = true;

     Message.print("LicenseService2","Started the admin license service");

     return;
    }

   @Override
   public final void unload() throws Exception
    {
      running = false;

     Message.print("LicenseService2","Stopped the admin license service");

     return;
    }

   private void checkAdministrator(String loginIdentifier) throws Exception
    {
      ILoginService service;

     // Each lookup below throws a RuntimeException naming what failed, so the caller continues
     // only when the login exists and its user is an administrator.
     if ((service = (ILoginService)container.find("LoginService")) == null)
      throw new RuntimeException("LicenseService2 : Unable to find the 'LoginService' service");

     Login login;

     if ((login = service.findLogin(loginIdentifier)) == null)
      throw new RuntimeException("LicenseService2 : Cannot find login identifier '"+loginIdentifier+"'");

     IUserService userService;

     if ((userService = (IUserService)container.find("UserService")) == null)
      throw new RuntimeException("LicenseService2 : Unable to find the 'UserService' service");

     IUserService domainService;

     // The administrator test is done by the user service of the login's own domain, and the error
     // names that domain's administrators group.
     if (!(domainService = userService.getDomainService(login.getDomainName())).isAdministrator(login.getUserName()))
      throw new RuntimeException("LicenseService2 : User '"+login.getUserName()+"' is not a member of group '"+domainService.getAdministratorsGroup()+"'");

     return;
    }

   /**
    * Only allows the service to run for known user and host combinations
    */

   private static void checkHost() throws Exception
    {
      String userName;

     // Both values are resolved through the Settings meta mappings and must exactly match one of
     // the fixed pairs below; the comparison is case-sensitive.
     userName = Settings.replaceMetaMappings("<USERNAME>");

     String hostName;

     hostName = Settings.replaceMetaMappings("<HOSTNAME>");

     if (userName.equals("devuser") && hostName.equals("devhost.example"))
      return;

     if (userName.equals("svcaccount") && (hostName.equals("buildhost-one.example") || hostName.equals("buildhost-two.example") || hostName.equals("cloudhost.example")))
      return;

     throw new RuntimeException("LicenseService2 : Invalid host for the network license admin service");
    }

   @Override
   public final Object process(Object object) throws Exception
    {
      if (!running)
       throw new RuntimeException("LicenseService2 : The service has not been actived");

     // A null request yields a null reply instead of an error.
     if (object == null)
      return null;

     if (object instanceof CheckRequest)
      return new CheckReply();

     if (object instanceof GetVersionRequest)
      return new GetVersionReply(Versions.CURRENT_VERSION);

     if (object instanceof DecodeLicenseRequest)
      {
        DecodeLicenseRequest decodeLicenseRequest;

       decodeLicenseRequest = (DecodeLicenseRequest)object;

       checkAdministrator(decodeLicenseRequest.getLoginIdentifier());

       // The host is checked again on every license request, after the administrator check.
       checkHost();

       String licenseString;
       LicenseKey licenseKey;

       // The decoded key's properties are listed as name=value pairs joined by commas, the same
       // shape the encode branch parses.
       licenseString = Arguments.listProperties((licenseKey = LicenseDecoder.decode(decodeLicenseRequest.getLicenseString())).toProperties(),'=',',');

       return new DecodeLicenseResponse(licenseString);
      }

     if (object instanceof EncodeLicenseRequest)
      {
        EncodeLicenseRequest encodeLicenseRequest;

       encodeLicenseRequest = (EncodeLicenseRequest)object;

       checkAdministrator(encodeLicenseRequest.getLoginIdentifier());

       checkHost();

       String licenseString;
       LicenseKey licenseKey;

       // Splits the request text on commas into pairs and on '=' into names and values, then
       // builds a key and encodes it. A tag with an empty name or value, or with a non-ASCII
       // character, makes the encoder throw IllegalArgumentException.
       licenseString = LicenseEncoder.encode(licenseKey = LicenseKey.fromProperties(Arguments.getProperties(encodeLicenseRequest.getLicenseString(),",","=")));

       return new EncodeLicenseResponse(licenseString);
      }

     // Any other request class is rejected, with the class name in the message.
     throw new RuntimeException("LicenseService2 : Illegal license server request (class is '"+object.getClass().getName()+"')");
    }
 }
