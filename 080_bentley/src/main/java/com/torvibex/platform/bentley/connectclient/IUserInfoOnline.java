/*
 * Gives the "user" object of the connection client's session answer as an IUserInfo; each getter
 * reads one named child value and yields null when that child is absent.
 */
package com.torvibex.platform.bentley.connectclient;

import com.torvibex.tool.datakey.DataKey;

/**
 * The signed-in user as the connection client describes it (its "user" object).
 */
final class IUserInfoOnline implements IUserInfo {
   private DataKey user;

   /**
    * In this package it is built only from a non-null user child of a signed-in session.
    */
   IUserInfoOnline(DataKey user) {
      this.user = user;
   }

   @Override
   public String getUserEmail() {
      return user.getChildValue("email", null);
   }

   @Override
   public String getUserFullName() {
      return user.getChildValue("fullName", null);
   }

   @Override
   public String getUserName() {
      return user.getChildValue("userName", null);
   }

   @Override
   public String getOrganization() {
      return user.getChildValue("organization", null);
   }

   @Override
   public String getUserCountry() {
      return user.getChildValue("country", null);
   }

   @Override
   public String getUserUltimateSite() {
      return user.getChildValue("ultimateSite", null);
   }
}
