package game.strike;

import javax.microedition.lcdui.Image;

/**
 * An image holder: a sprite sheet, or a picture made at run time. pickupImage marks the sheets
 * whose sprites are drawn from one of the small images cut from the atlas.
 */
public class Frame {
    Image image;
    Image pickupImage;
}
