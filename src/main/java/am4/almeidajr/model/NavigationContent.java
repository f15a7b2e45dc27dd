package am4.almeidajr.model;

/**
 * One row of the navigation drawer: a drawable id and its label.
 */
public class NavigationContent {
    private int icon;
    private String menuItem;

    public NavigationContent(int icon, String menuItem) {
        this.icon = icon;
        this.menuItem = menuItem;
    }

    public int getIcon() {
        return icon;
    }

    public String getMenuItem() {
        return menuItem;
    }
}
