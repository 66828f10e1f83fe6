/*
 * Drawer toggle that ties the navigation drawer to the app bar; each override only calls the
 * superclass behaviour.
 */
package lu.aldeza.layout;

import android.content.res.Configuration;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

public class ActionBar extends ActionBarDrawerToggle {



	/**
	 * drawerIcon is accepted but not passed on; the two string resources give the open and close
	 * accessibility descriptions.
	 */
	public ActionBar(AppCompatActivity _activity, DrawerLayout drawerLayout, int drawerIcon,
                     int openDesc, int closeDesc) {
		super(_activity, drawerLayout ,openDesc, closeDesc);
	}



	@Override
	public void onDrawerClosed(View drawerView) {
		super.onDrawerClosed(drawerView);
	}



	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onDrawerOpened(View drawerView) {
		super.onDrawerOpened(drawerView);
	}

}
