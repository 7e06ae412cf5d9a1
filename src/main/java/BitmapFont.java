/*
 * Stores an image, a string of characters and a spacing value, each taken unchanged from the
 * constructor.
 */
import javax.microedition.lcdui.Image;

public class BitmapFont {
    private Image image;
    private String chars;
    private int spacing;

    public BitmapFont(Image image, String chars, int spacing) {
        this.image = image;
        this.chars = chars;
        this.spacing = spacing;
    }
}
