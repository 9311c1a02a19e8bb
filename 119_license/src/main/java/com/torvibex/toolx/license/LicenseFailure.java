package com.torvibex.toolx.license;

import com.torvibex.tool.setting.Settings;

/**
 * The reason why a license is refused: a code and an optional detail from the type or the server.
 */
public final class LicenseFailure
{
  private final int code;
  private final String detail;

  /**
   * @param code   the failure code
   * @param detail the detail, or null
   */
  public LicenseFailure(int code, String detail)
  {
    this.code = code;
    this.detail = detail;
  }

  /**
   * @return the failure code
   */
  public int getCode()
  {
    return this.code;
  }

  /**
   * The text to show the user: the language text of the code, then the detail if any.
   *
   * @return the text
   */
  public String getText()
  {
    String text = Settings.getLanguage("license.failure." + this.code, getDefaultText(this.code));
    return (this.detail == null) ? text : text + " (" + this.detail + ")";
  }

  /* The English text of a code. */
  private static String getDefaultText(int code)
  {
    switch (code)
    {
      case 101: return "No license has been configured.";
      case 102: return "The license configuration has an unknown type.";
      case 103: return "No license was obtained.";
      case 104: return "The license string is not valid.";
      case 105: return "The license has expired.";
      case 106: return "The license is for another product.";
      case 107: return "The license is bound to another computer.";
      case 108: return "The license does not cover this module.";
      case 110: return "The activation has expired.";
      case 111: return "The activation has not started yet.";
      case 115: return "The license server has no license left.";
      case 116: return "The license server refused the lease.";
      case 117: return "No entitlement was found.";
      case 118: return "The license service gave no answer.";
      case 122: return "The activation has been canceled.";
      case 123: return "The activation is for another developer.";
      case 124: return "The product is not valid.";
      case 125: return "The activation key is not valid.";
      case 126: return "The activation service could not be reached.";
      case 127: return "An error occurred while checking the license.";
      case 128: return "The clock of this computer differs too much from the server's.";
      case 129: return "The maintenance has expired.";
      default: return "The license is not valid (code " + code + ").";
    }
  }

  @Override
  public String toString()
  {
    return "[LicenseFailure:code=" + this.code + ",detail='" + this.detail + "']";
  }
}
