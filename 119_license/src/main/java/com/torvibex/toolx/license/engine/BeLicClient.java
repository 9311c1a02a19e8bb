package com.torvibex.toolx.license.engine;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.Guid;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * The functions of the native connect license client library, loaded by BeLicManager. Status
 * results are 0 on success unless told otherwise.
 */
interface BeLicClient extends Library
{
  /**
   * Receives the generic events of the license client.
   */
  interface generic_event_cb_t extends Callback
  {
    /**
     * @param eventId the event (0 live usage posted, 1 deferred usage posted, 2 usage posting
     *                error, 3 shut the product down, 4 to 7 client startup, shutdown, login, logout)
     */
    void refreshCallback(int eventId);
  }

  int LicenseClient_Initialize(int flags);

  int LicenseClient_RegisterForGenericEvents(generic_event_cb_t callback);

  int LicenseClient_GetLicenseToolPath(Pointer path, int size);

  boolean LicenseClient_IsServerModeEnabled();

  int LicenseClient_InstalledServerProductCount();

  int LicenseClient_GetOrganizationId(Pointer guid);

  /** @return the entitlement status (101 ok, 102 offline ... 110 not entitled), negative on error */
  int LicenseClient_PeekEntitlement(int productId, WString productVersion, WString featureString);

  int LicenseClient_GetListOfProducts(PointerByReference productList);

  int LicenseClient_GetProductListSize(Pointer productList);

  int LicenseClient_GetProductInfoFromList(Pointer productList, int index, IntByReference productId, Pointer productName, int productNameSize,
      Pointer features, int featuresSize, Pointer description, int descriptionSize, IntByReference status);

  /** @return the run status (1001 ok, 1002 limited, 1003 shutdown) */
  int LicenseClient_StartLicense(Pointer windowHandle, int productId, WString productVersion, WString featureString, Pointer clientAttributes,
      Guid.GUID organizationId, Pointer usageId);

  /** @return the run status (1001 ok, 1002 limited, 1003 shutdown) */
  int LicenseClient_StartServerLicense(int productId, WString productVersion, WString featureString, Pointer clientAttributes, Pointer usageId);

  /** @return the entitlement status, as PeekEntitlement */
  int LicenseClient_GetStatus(int productId, WString featureString);

  int LicenseClient_StopLicense(Guid.GUID usageId);

  int LicenseClient_StopServerLicense(Guid.GUID usageId);

  int LicenseClient_FreeClientAttributesStruct(PointerByReference clientAttributes);

  int LicenseClient_UpdateWindowHandle(Guid.GUID usageId, Pointer windowHandle);
}
