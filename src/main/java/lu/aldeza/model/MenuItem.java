/*
 * One menu row that wraps either a category header or a service. Its getters pick their value from
 * whichever of the two the constructor set, and isCategory tells them apart.
 */
package lu.aldeza.model;

/**
 * A row of the services menu: a category header or a service, at its position in the menu.
 */
public class MenuItem {

    private Category category;
    private Service service;
    /**
     * Index of the row in the menu; HcActivity passes it to onItemSelected when it opens a service
     * by identifier.
     */
    private final int position;

    public MenuItem(Category category, int position) {
        this.category = category;
        this.position = position;
    }

    public MenuItem(Service service, int position) {
        this.service = service;
        this.position = position;
    }

    public boolean isCategory() {
        return category != null;
    }

    public int getPosition() {
        return position;
    }

    public Service getService() {
        return service;
    }

    public String getIdentifier() {
        return isCategory() ? category.getIdentifier() : service.getIdentifier();
    }

    public String getTitle() {
        return isCategory() ? category.getTitle() : service.getTitle();
    }

    public String getBackgroundColor() {
        return isCategory() ? category.getBackgroundColor() : service.getBackgroundColor();
    }

    public String getFontColor() {
        return isCategory() ? category.getFontColor() : service.getFontColor();
    }

    public String getIconUrl() {
        // Header rows have no icon.
        return isCategory() ? null : service.getIconUrl();
    }
}
