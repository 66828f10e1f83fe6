/*
 * Builds and updates the main screen chrome: a side drawer listing categories and services, the
 * drawer toggle, and a custom app-bar view that holds a title text or image. init inflates the
 * layout and wires drawer, list and toggle together; it must run before the other methods, which
 * use the views and adapter it stores. The menu is built from DeviceConfiguration's shared
 * instance at init and again in refreshLayout, so a changed configuration shows after a refresh.
 * Title, colours and font come in through updateTitleBar and updateLayoutColors.
 */
package lu.aldeza.layout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.util.List;

import lu.aldeza.activities.HcActivity;
import lu.aldeza.common.utils.ColorUtils;
import lu.aldeza.configuration.DeviceConfigurationManager;
import lu.aldeza.dev.R;
import lu.aldeza.model.Category;
import lu.aldeza.model.DeviceConfiguration;
import lu.aldeza.model.Service;
import lu.aldeza.utils.FontsManager;

import org.apache.commons.io.FilenameUtils;

public class LayoutManager {

    private Context context;
    private AppCompatActivity activity;
    private ActionBar actionBar;

    private DrawerLayout drawerLayout;
    private ListView servicesListView;

    private MenuAdapter menuAdapter;

    private final static String TAG = "LayoutManager";

    /**
     * The context must be an HcActivity or the cast throws; the same object serves as both context
     * and activity.
     */
    public LayoutManager(Context _context) {
        this.context = _context;
        this.activity = (HcActivity) _context;
    }

    public void init() {

        Log.i(TAG, "Starting up layout initialization...");

        // Must come before the findViewById calls below, which search this layout.
        this.activity.setContentView(R.layout.hotcity_activity);

        // services list menu
        drawerLayout = activity.findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        servicesListView = activity.findViewById(R.id.hotcity_listview);
        // The colour setup reads DeviceConfiguration's shared instance without a null check, so it
        // must exist here, unlike in the adapter build.
        servicesListView.setOnItemClickListener(new MenuItemClickListener(context));
        this.initListViewColors();

        menuAdapter = this.initMenuAdapter();
        servicesListView.setAdapter(menuAdapter);

        // action bar
        actionBar = new ActionBar(activity
                , drawerLayout
                , R.drawable.list
                , R.string.drawer_open
                , R.string.drawer_close);

        actionBar.setDrawerIndicatorEnabled(true);
        // As a drawer listener, the toggle keeps its indicator in step with the drawer as it
        // slides.
        drawerLayout.addDrawerListener(actionBar);

        activity.getSupportActionBar().setCustomView(R.layout.hotcity_custom_action_bar);
        // Setting a single flag replaces all display options, so only the custom view shows. Its
        // drawer button, title and title image are later found through activity.findViewById.
        activity.getSupportActionBar().setDisplayOptions(androidx.appcompat.app.ActionBar.DISPLAY_SHOW_CUSTOM);




        ImageView selectServices = activity.findViewById(R.id.drawer_list);

        // The app-bar button toggles the left drawer.
        selectServices.setOnClickListener(new View.OnClickListener() {
                                              @Override
                                              public void onClick(View view) {
                                                  if(drawerLayout.isDrawerOpen(Gravity.LEFT))
                                                      drawerLayout.closeDrawer(Gravity.LEFT);
                                                  else
                                                      drawerLayout.openDrawer(Gravity.LEFT);
                                              }
                                          }
        );

    }





    /**
     * Counts the category headers before the first service: items [category, category, service]
     * give 2, and a null adapter gives 0.
     */
    public int getFirstServicePosition() {

        int result = 0;
        if(this.menuAdapter != null) {
            while(!this.menuAdapter.isEmpty() &&
                    this.menuAdapter.getItem(result).isCategory()) {
                result++;
            }
        }

        return result;

    }

    /**
     * Expects "R,G,B,A" with A from 0 to 1. For example, "0,0,76,1" gives view alpha 1 and background
     * #ff00004c. Fewer than four parts throws.
     */
    private void initListViewColors() {

        String menuBackgroundColor = DeviceConfiguration.getSharedInstance().getMenuBackgroundColor();
        if (menuBackgroundColor != null && menuBackgroundColor.length() > 0) {
            String[] colors = menuBackgroundColor.split(",");
            int red = Integer.parseInt(colors[0]);
            int green = Integer.parseInt(colors[1]);
            int blue = Integer.parseInt(colors[2]);
            double alpha = Double.parseDouble(colors[3]);

            // The same alpha sets both the background's alpha byte and the list's view alpha, so
            // they compound: 0.5 gives byte 127 (127.5 truncated), and the view alpha then halves
            // the whole list again, rows included.
            final double alphaForAndroid = alpha * 255;
            Log.d(TAG, "Color hexadecimal " + String.format("#%02x%02x%02x%02x", (int) (alphaForAndroid), red, green, blue));

            this.servicesListView.setAlpha((float) alpha);
            this.servicesListView.setBackgroundColor(Color.argb((int) (alphaForAndroid), red, green, blue));
        }

    }


    /**
     * Shows either the title text or an image in its place, and both views refresh the current web
     * view when tapped.
     */
    public void updateTitleBar(String title, String imageUrl) {

        Log.d(TAG, "Update Title Bar");

        ImageView image = activity.findViewById(R.id.custom_image_title);
        // A visible image is cleared and hidden first, making the text the starting state; its tap
        // listener is attached only on this path.
        if(image.isShown()) {
            image.setImageDrawable( null );
            image.setVisibility(View.INVISIBLE);
            image.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ((HcActivity)activity).getCurrentWebView().refresh();
                }
            });
        }

        TextView textView = activity.findViewById(R.id.custom_title);
        // The text view is made visible only if hidden, and only then gets its tap listener.
        if(!textView.isShown()) {
            textView.setVisibility(View.VISIBLE);
            textView.bringToFront();
        textView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((HcActivity)activity).getCurrentWebView().refresh();
            }
        });}

        if (imageUrl != null && imageUrl.length() != 0) {

            // Only the last path segment is used, so a/b/logo.png loads logo.png through
            // DeviceConfigurationManager.
            String baseNamePicture = FilenameUtils.getName(imageUrl);
            DeviceConfigurationManager manager = new DeviceConfigurationManager(activity);
            Drawable draw = manager.loadImage(baseNamePicture);
            textView.setText("");

            textView.setVisibility(View.INVISIBLE);

            image.setImageDrawable(draw);
            image.setVisibility(View.VISIBLE);
            image.bringToFront();
        }else
            textView.setText(title);
    }

    /**
     * An 8-digit value is RRGGBBAA and becomes the AARRGGBB that Color.parseColor reads, so
     * "00004Cff" becomes "ff00004C".
     */
    public void updateLayoutColors(String actionBarColor, String textColor) {


            if (actionBarColor != null && actionBarColor.length() == 8) {
                actionBarColor = actionBarColor.substring(6) + actionBarColor.substring(0, 6);
            }
            if (textColor != null && textColor.length() == 8) {
                textColor = textColor.substring(6) + textColor.substring(0, 6);
            }

            // If either colour is missing, both fall back to the defaults, dropping a valid action
            // bar colour when only the text colour is null. A six-digit value passes through
            // unchanged.
            if (actionBarColor == null || textColor == null) {
                actionBarColor = "00004C";
                textColor = "ffffff";
            }

            ColorDrawable colorDrawable = ColorUtils.convertHexaColorToDrawableColor(actionBarColor);
            if(activity.getSupportActionBar() != null)
                activity.getSupportActionBar().setBackgroundDrawable(colorDrawable);


        // Only the text colour gets a leading # here; the action bar colour goes to ColorUtils
        // without one.
        if(!textColor.contains("#"))
            textColor = "#" + textColor;
        int color = Color.parseColor(textColor);

        TextView title = activity.findViewById(R.id.custom_title);
        title.setTextColor(color);

        // A font resource of Default keeps the system typeface; any other name applies only when
        // FontsManager reports its file available.
        String selectedFont = activity.getResources().getString(R.string.font);
        if (!"Default".equals(selectedFont)
                ) {
            FontsManager fontsManager = new FontsManager(context);
            if (fontsManager.isFontFileAvailable(selectedFont))
                title.setTypeface(fontsManager.createTypeFace(selectedFont));
        }


    }



    /**
     * Needs init to have run, since menuAdapter is null before that; the old adapter is emptied
     * and replaced by one built from the current configuration.
     */
    public void refreshLayout() {
        this.menuAdapter.clear();
        menuAdapter = this.initMenuAdapter();
        this.servicesListView.setAdapter(menuAdapter);
        menuAdapter.notifyDataSetChanged();

    }

    /**
     * Positions run on across categories and services in list order. A category whose identifier
     * contains default, in any case, gets no header, but its services are still listed: a default
     * category with two services, then news with one, puts services at 0 and 1, the news header at
     * 2 and its service at 3.
     */
    private MenuAdapter initMenuAdapter() {

        MenuAdapter result = new MenuAdapter(context);

        // A missing configuration or category list is only logged, leaving an empty menu.
        if(DeviceConfiguration.getSharedInstance() != null) {
            List<Category> categories = DeviceConfiguration.getSharedInstance().getCategories();
            if(categories != null) {
                int position = 0;
                for(Category category : categories) {
                        if(!category.getIdentifier().toLowerCase().contains("default") ) {
                            result.addCategory(category, position);
                            position++;
                        }

                        if(category.getServices() != null) {
                            for(Service service : category.getServices()) {
                                result.addService(service, position);
                                position++;
                            }
                        }
                }
            }
            else {
                Log.e(TAG, "Device configuration categories is null");
            }

        }
        else {
            Log.e(TAG, "Device configuration instance is null");
        }

        return result;

    }

    public DrawerLayout getDrawerLayout() { return this.drawerLayout; }
    public ListView getServicesListView() { return this.servicesListView; }
    public MenuAdapter getMenuAdapter() { return this.menuAdapter; }
    public ActionBar getSupportActionBar() { return this.actionBar; }

}
