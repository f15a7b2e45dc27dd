package am4.almeidajr.model;

/**
 * Look of the prize-draw button, filled by Gson from the button/info reply. Colours are "#RRGGBB"
 * strings for Color.parseColor.
 */
public class ButtonSorteioPromo {
    private String text;
    private String color;
    private String background;

    public String getText() {
        return text;
    }

    public String getColor() {
        return color;
    }

    public String getBackground() {
        return background;
    }
}
