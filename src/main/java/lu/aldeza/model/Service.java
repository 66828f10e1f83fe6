/*
 * Immutable description of one menu service, built by DeviceConfiguration.load, where any field
 * may be null when its JSON key is missing or null.
 */
package lu.aldeza.model;

/**
 * A web service of the menu, shown in its own HcWebView.
 */
public class Service {

    private final String identifier;
    private final String title;
    /**
     * Start page that HcActivity loads when it creates this service's web view.
     */
    private final String url;
    /**
     * DeviceConfigurationManager downloads this and the title image and saves them under the file
     * name taken from the URL.
     */
    private final String iconUrl;
    private final String titleImageUrl;
    private final String authorizedDomains;
    private final String backgroundColor;
    private final String fontColor;

    public Service(String identifier, String title, String url, String iconUrl, String titleImageUrl,
                   String authorizedDomains, String backgroundColor, String fontColor) {
        this.identifier = identifier;
        this.title = title;
        this.url = url;
        this.iconUrl = iconUrl;
        this.titleImageUrl = titleImageUrl;
        this.authorizedDomains = authorizedDomains;
        this.backgroundColor = backgroundColor;
        this.fontColor = fontColor;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getTitleImageUrl() {
        return titleImageUrl;
    }

    /**
     * @return the comma separated domains the web view may stay on, null for all
     */
    public String getAuthorizedDomains() {
        return authorizedDomains;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getFontColor() {
        return fontColor;
    }
}
