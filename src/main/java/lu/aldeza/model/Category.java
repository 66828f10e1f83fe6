/*
 * Immutable menu group holding its services. When DeviceConfiguration.load builds it, any string
 * field is null when its JSON key is missing or null.
 */
package lu.aldeza.model;

import java.util.List;

/**
 * A group of services in the menu; its colours are used for its header row.
 */
public class Category {

    private final String identifier;
    private final String title;
    private final String backgroundColor;
    private final String fontColor;
    /**
     * Stored as given, not copied; load hands over a new list for each category, with no services
     * when the JSON has none.
     */
    private final List<Service> services;

    public Category(String identifier, String title, String backgroundColor, String fontColor, List<Service> services) {
        this.identifier = identifier;
        this.title = title;
        this.backgroundColor = backgroundColor;
        this.fontColor = fontColor;
        this.services = services;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getTitle() {
        return title;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getFontColor() {
        return fontColor;
    }

    public List<Service> getServices() {
        return services;
    }
}
