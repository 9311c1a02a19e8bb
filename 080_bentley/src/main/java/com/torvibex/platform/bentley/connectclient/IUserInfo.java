package com.torvibex.platform.bentley.connectclient;

/**
 * The user signed in to the connection client.
 */
public interface IUserInfo {
   /**
    * @return the e-mail address
    */
   String getUserEmail();

   /**
    * @return the full name
    */
   String getUserFullName();

   /**
    * @return the user (sign-in) name
    */
   String getUserName();

   /**
    * @return the name of the user's organization
    */
   String getOrganization();

   /**
    * @return the country code of the user
    */
   String getUserCountry();

   /**
    * @return the ultimate site (top organization) identifier of the user
    */
   String getUserUltimateSite();
}
