/*
 * Holds an image and its encoding settings for RestRouter. The router maps the format to a MIME
 * type and encodes the image with the given quality and background into the response body. Any
 * header fields set on this response are also added to the reply.
 */
package com.torvibex.orbitx.publisher.util.rest;

import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.images.WrapperBufferedImage;
import com.torvibex.tool.image.images.WrapperIntArray;

import java.awt.Color;
import java.awt.image.BufferedImage;

public final class ImageResponse extends Response {

   private StandardImage image;
   private String format;
   private int quality;
   private Color background;

   public ImageResponse(BufferedImage image, String format, int quality, Color background){
      // A BufferedImage or a packed int array is wrapped as a StandardImage, so the router encodes
      // both the same way.
      this.image = new WrapperBufferedImage(image);
      this.format = format;
      this.quality = quality;
      this.background = background;
   }

   public ImageResponse(BufferedImage image, String format, int quality){
      // The default background is black with alpha 0, so it is fully transparent.
      this(image,format,quality,new Color(0,0,0,0));
   }

   public ImageResponse(int[] data, int width, int height, String format, int quality, Color background){
      this.image = new WrapperIntArray(data,width,height);
      this.format = format;
      this.quality = quality;
      this.background = background;
   }

   public final StandardImage getImage(){
      return image;
   }

   public final String getFormat(){
      return format;
   }

   public final int getQuality(){
      return quality;
   }

   public final Color getBackground(){
      return background;
   }


}
