// Stand-in for the chat client's image.
package base;

import java.awt.Color;
import java.awt.image.BufferedImage;

public class KImage {
  public static final KImage GRAY_PIXEL = new KImage(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB));

  static {
    GRAY_PIXEL.image.setRGB(0, 0, Color.gray.getRGB());
  }

  private final BufferedImage image;

  public KImage(final BufferedImage image) {
    this.image = image;
  }

  public BufferedImage getImage() {
    return image;
  }
}
