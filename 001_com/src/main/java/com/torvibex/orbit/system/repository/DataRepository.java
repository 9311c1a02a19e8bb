/*
 * Base for repositories that turn an incoming HTTP request into a DataPublication. As written,
 * initialisation always reports success and the lookup matches nothing, so a working repository
 * must override both. The ERROR_ constants are integer codes in the 101 to 103 range, kept beside
 * the lookup's MInteger and MString out-parameters.
 */
package com.torvibex.orbit.system.repository;

import com.torvibex.tool.http.query.HTTPQuery;
import com.torvibex.tool.http.streams.RequestHeaderReader;
import com.torvibex.tool.mutable.MInteger;
import com.torvibex.tool.mutable.MString;
import com.torvibex.tool.network.I_ServiceContainer;

/** A data repository that loads publications

*/

public abstract class DataRepository
{
  //***********************************************************
  // Error flags
  //***********************************************************

  public static final int ERROR_PUBLICATION_NOT_FOUND=101;
  public static final int ERROR_LOGIN_FAILED=102;
  public static final int ERROR_PUBLICATION_NOT_AVAILABLE=103;

  //***********************************************************
  // Fields
  //***********************************************************

  protected String name;

  //***********************************************************
  // Constructor
  //***********************************************************

  public DataRepository(String _name)
  {
    this.name=_name;
  }

  //***********************************************************
  // Methods
  //***********************************************************

  /** init with an optional service container */

  public boolean initFromServiceContainer(I_ServiceContainer sc,String systemKey)
  {
    // Accepts any container and key, including null ones, and stores neither, so a repository that
    // needs no setup can keep this default.
    return true;
  }

  /** get the repository name */

  public String getName()
  {
    return name;
  }

  /** get the publication for a http request */

  public DataPublication getPublicationForHttpRequest(String url,String question,HTTPQuery params,RequestHeaderReader header,String redirectedTo,MInteger errorCode,MString errorMsg) throws Exception
  {
    // Returns null for every request and leaves errorCode and errorMsg unchanged, so a null result
    // here carries no reason in the out-parameters.
    return null;
  }

  //***********************************************************
}

//**************************************************************
