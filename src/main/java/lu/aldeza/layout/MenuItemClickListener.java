/*
 * Forwards a tap on a menu row to HcActivity.onItemSelected with its position and no url, so
 * category rows are ignored there.
 */
package lu.aldeza.layout;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import lu.aldeza.activities.HcActivity;

/**
 * Opens the service of the clicked menu row.
 */
public class MenuItemClickListener implements AdapterView.OnItemClickListener {

    /**
     * Must be an HcActivity; onItemClick casts it.
     */
    private Context context;

    public MenuItemClickListener(Context context) {
        this.context = context;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ((HcActivity) context).onItemSelected(position, null);
    }
}
