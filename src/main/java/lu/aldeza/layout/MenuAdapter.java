/*
 * Backs the drawer list with MenuItem entries, each either a category header or a service row,
 * built from the model passed to addCategory or addService. Headers and services use separate
 * layouts and view types, so the list recycles a row only into the same kind, and each row keeps
 * its child views in a holder stored as its tag. Headers report themselves disabled, so only
 * service rows respond to taps. Colours and fonts come from each item and the shared
 * DeviceConfiguration, and service icons are read from files in the app's private storage.
 */
package lu.aldeza.layout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import lu.aldeza.dev.R;
import lu.aldeza.model.Category;
import lu.aldeza.model.DeviceConfiguration;
import lu.aldeza.model.MenuItem;
import lu.aldeza.model.Service;
import lu.aldeza.utils.FontsManager;

import org.apache.commons.io.FilenameUtils;

public class MenuAdapter extends ArrayAdapter<MenuItem> {

    private Context context;
    private LayoutInflater inflater;
    private final static String TAG = "HotCityDrawerAdapter";

    public MenuAdapter(Context _context) {
        // Resource id 0 is never inflated by the base class, because getView is overridden and
        // builds every row itself.
        super(_context, 0);
        this.context = _context;
        inflater = LayoutInflater.from(this.context);
    }

    public void addCategory(Category category, int position) {
        MenuItem item = new MenuItem(category, position);
        this.add(item);
    }

    public void addService(Service service, int position) {
        MenuItem item = new MenuItem(service, position);
        this.add(item);
    }

    /**
     * ListView does not deliver item clicks for positions reported as disabled.
     */
    @Override
    public boolean isEnabled(int position) {
        return !this.getItem(position).isCategory();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rootView;

        MenuItem menuItem = getItem(position);
        if(menuItem.isCategory()) {
            rootView = this.getCategoryView(convertView, parent, menuItem);
        }
        else {
            rootView = this.getServiceView(convertView, parent, menuItem);
        }

        return rootView;

    }

    /**
     * A header is inflated only when no view is recycled; otherwise the holder comes from the tag.
     * Colour, font, label and text colour are set on every call, since a recycled header may have
     * shown another category.
     */
    public View getCategoryView(View convertView, ViewGroup parent, MenuItem menuItem) {

        CategoryViewHolder holder = null;
        View rootView = convertView;

        if(rootView == null) {

            rootView = inflater.inflate(R.layout.hotcity_list_category_item, parent, false);
            TextView labelView = rootView.findViewById(R.id.categoryLabel);

            holder = new CategoryViewHolder();
            holder.labelView = labelView;

            rootView.setTag(holder);

        }

        String color = menuItem.getBackgroundColor();
        // RRGGBBAA, as the action bar colours, becomes the AARRGGBB that Color.parseColor reads.
        if(color.length() == 8) {
            color = color.substring(6) + color.substring(0, 6);
        }
        if(!color.contains("#"))
            color = "#" + color;
        rootView.setBackgroundColor(Color.parseColor(color));

        if(holder == null)
            holder = (CategoryViewHolder) rootView.getTag();

        String selectedFont = context.getResources().getString(R.string.font);
        if(!"Default".equals(selectedFont)){
            FontsManager fontsManager = new FontsManager(context);

            if(fontsManager.isFontFileAvailable(selectedFont))
                holder.labelView.setTypeface( fontsManager.createTypeFace(selectedFont));
        }

        holder.labelView.setText(menuItem.getTitle());
        // The font colour is parsed as given, with no reordering and no # added, unlike the
        // background above.
        holder.labelView.setTextColor(Color.parseColor(menuItem.getFontColor()));

        return rootView;

    }

    /**
     * Category is 0 and service 1; both must stay below getViewTypeCount, which returns 2.
     */
    @Override
    public int getItemViewType(int position) {

        int result = 0;
        MenuItem item = getItem(position);
        if(!item.isCategory()) {
            result = 1;
        }

        return result;

    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Background, alpha and label colour are set only when a row is first inflated, so a recycled
     * row keeps the colours of the item it was created for; icon, font and label text are
     * refreshed on every call.
     */
    public View getServiceView(View convertView, ViewGroup parent, MenuItem menuItem) {

        View rootView = convertView;
        ServiceViewHolder holder = null;

        if(rootView == null) {

            rootView = inflater.inflate(R.layout.hotcity_list_service_item, parent, false);

                String menuBackgroundColor = DeviceConfiguration.getSharedInstance().getMenuBackgroundColor();
                if (menuBackgroundColor != null && menuBackgroundColor.length() > 0) {
                    String[] colors = menuBackgroundColor.split(",");
                    int red = Integer.parseInt(colors[0]);
                    int green = Integer.parseInt(colors[1]);
                    int blue = Integer.parseInt(colors[2]);
                    double alpha = Double.parseDouble(colors[3]);

                    // Same "R,G,B,A" format as the drawer list, with A from 0 to 1, which is
                    // the view alpha; the log shows it scaled to 0-255.
                    final double alphaForAndroid = alpha * 255;
                    Log.d(TAG, "Color hexadecimal " + String.format("#%02x%02x%02x%02x", (int) (alphaForAndroid), red, green, blue));

                    rootView.setAlpha((float) alpha);
                }


            // Parsed as given, without the RRGGBBAA reordering used for headers.
            rootView.setBackgroundColor(Color.parseColor(menuItem.getBackgroundColor()));


            ImageView imageView = rootView.findViewById(R.id.iconService);

            TextView labelView = rootView.findViewById(R.id.serviceLabel);
            holder = new ServiceViewHolder();
            holder.iconView = imageView;
            holder.labelView = labelView;
            holder.labelView.setTextColor(Color.parseColor(menuItem.getFontColor()));

            rootView.setTag(holder);

        }

        if(holder == null)
            holder = (ServiceViewHolder) rootView.getTag();

        Drawable image = null;

        // The icon is looked up by the last segment of the icon URL in private app storage; a
        // missing or empty file leaves image null, which clears the icon on a recycled row.
        String baseNamePicture = FilenameUtils.getName(menuItem.getIconUrl());
        Log.d(TAG, "Filename " + baseNamePicture);
        FileInputStream fis = null;
        try {
            fis = context.openFileInput(baseNamePicture);
            if(fis != null && fis.available() > 0)
                image = BitmapDrawable.createFromStream(fis, null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            // The stream is closed on every path once it has been opened.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        holder.iconView.setImageDrawable(image);

        String selectedFont = context.getResources().getString(R.string.font);
        if(!"Default".equals(selectedFont)){
            FontsManager fontsManager = new FontsManager(context);

            if(fontsManager.isFontFileAvailable(selectedFont))
                holder.labelView.setTypeface( fontsManager.createTypeFace(selectedFont));
        }

        // placeholder entries get an empty label, also in a recycled row
        if(!menuItem.getIdentifier().startsWith("empty")) {
            holder.labelView.setText(menuItem.getTitle());
        } else {
            holder.labelView.setText("");
        }


        return rootView;

    }

    /**
     * Holders cache the child views so a recycled row skips findViewById.
     */
    static class CategoryViewHolder {
        private TextView labelView;
    }

    static class ServiceViewHolder {
        private ImageView iconView;
        private TextView labelView;
    }

}
