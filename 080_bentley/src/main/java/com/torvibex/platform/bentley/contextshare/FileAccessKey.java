package com.torvibex.platform.bentley.contextshare;

/**
 * Access to the files of a reality data: the address of its storage container with a shared
 * access signature, valid until its expiry time.
 */
public final class FileAccessKey {
   private String url;
   private double expireTime;

   /**
    * @param url the container address with its shared access signature
    * @param expireTime the time the key expires, in Times.currentTime seconds
    */
   public FileAccessKey(String url, double expireTime) {
      this.url = url;
      this.expireTime = expireTime;
   }

   /**
    * @return the container address with its shared access signature
    */
   public String getURL() {
      return url;
   }

   /**
    * @return the time the key expires, in Times.currentTime seconds
    */
   public double getExpireTime() {
      return expireTime;
   }
}
