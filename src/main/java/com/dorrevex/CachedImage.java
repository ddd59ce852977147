/*
 * Allocates an RGB image at BasePage's page size, with its own graphics context, and registers it
 * in BasePage.images under the given name.
 */
package com.dorrevex;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

final class CachedImage
{

  BufferedImage image;
  Graphics2D graphics;

  CachedImage(String name) {
    image = new BufferedImage(BasePage.width, BasePage.height, BufferedImage.TYPE_INT_RGB);
    graphics = image.createGraphics();
    BasePage.images.put(name, this);
  }

}
