/*
 * Holds the parsed menu and colours in one shared instance. load parses the portal JSON into new
 * Category and Service objects and replaces the previous data only after the categories have all
 * parsed. Readers such as DeviceConfigurationManager and HcActivity read it through the getters.
 */
package lu.aldeza.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The services menu and colours of the app, as served by the portal API. Empty until a
 * configuration is loaded.
 */
public class DeviceConfiguration {

    private static final DeviceConfiguration sharedInstance = new DeviceConfiguration();

    /**
     * Empty rather than null, so loops over the categories do nothing before the first load.
     */
    private List<Category> categories = Collections.emptyList();
    private String menuBackgroundColor;
    private String actionBarColor;
    private String actionBarTextColor;

    public static DeviceConfiguration getSharedInstance() {
        return sharedInstance;
    }

    /**
     * Replaces the whole configuration with the given JSON; a missing or null value reads as null.
     */
    public void load(JSONObject json) throws JSONException {
        // Built in a local list: when a missing "categories" array or a non-object entry throws,
        // the previous categories and colours stay in place.
        List<Category> loaded = new ArrayList<Category>();
        JSONArray categoriesJson = json.getJSONArray("categories");
        for (int i = 0; i < categoriesJson.length(); i++) {
            JSONObject categoryJson = categoriesJson.getJSONObject(i);
            List<Service> services = new ArrayList<Service>();
            // A missing or non-array "services" gives that category an empty service list instead
            // of an error.
            JSONArray servicesJson = categoryJson.optJSONArray("services");
            for (int j = 0; servicesJson != null && j < servicesJson.length(); j++) {
                JSONObject serviceJson = servicesJson.getJSONObject(j);
                services.add(new Service(string(serviceJson, "identifier"), string(serviceJson, "title"),
                        string(serviceJson, "url"), string(serviceJson, "iconUrl"),
                        string(serviceJson, "titleImageUrl"), string(serviceJson, "authorizedDomains"),
                        string(serviceJson, "backgroundColor"), string(serviceJson, "fontColor")));
            }
            loaded.add(new Category(string(categoryJson, "identifier"), string(categoryJson, "title"),
                    string(categoryJson, "backgroundColor"), string(categoryJson, "fontColor"), services));
        }
        // The colours are read after the categories, and string() cannot fail for them, so
        // categories and colours always change together.
        categories = loaded;
        menuBackgroundColor = string(json, "menuBackgroundColor");
        actionBarColor = string(json, "actionBarColor");
        actionBarTextColor = string(json, "actionBarTextColor");
    }

    /**
     * isNull covers both a missing key and JSON null; any other value comes back as text, e.g.
     * {"title": 12} gives "12".
     */
    private static String string(JSONObject json, String key) throws JSONException {
        return json.isNull(key) ? null : json.getString(key);
    }

    public List<Category> getCategories() {
        return categories;
    }

    public String getMenuBackgroundColor() {
        return menuBackgroundColor;
    }

    public String getActionBarColor() {
        return actionBarColor;
    }

    public String getActionBarTextColor() {
        return actionBarTextColor;
    }
}
