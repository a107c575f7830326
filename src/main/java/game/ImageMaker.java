package game;

import java.awt.Image;
import java.awt.image.BufferedImage;

public class ImageMaker {

    // An opaque image of the pixels, row by row; alpha bits are ignored
    public Image createImage(int[] pixels, int width, int height) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // The scan stride equals width, so pixels must hold at least width * height values.
        img.setRGB(0, 0, width, height, pixels, 0, width);
        return img;
    }
}
