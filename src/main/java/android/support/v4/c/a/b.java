package android.support.v4.c.a;

import android.support.v4.view.ActionProvider;
import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;
import android.view.View;

/**
 * Adds action-view and show-as-action methods to MenuItem; both support setters are declared to
 * return this type rather than MenuItem.
 */
public interface b extends MenuItem {
    public MenuItem setActionView(View view);

    public MenuItem setActionView(int resId);

    public MenuItem setShowAsActionFlags(int actionEnum);

    public b setSupportOnActionExpandListener(MenuItemCompat.OnActionExpandListener listener);

    public boolean collapseActionView();

    public boolean expandActionView();

    public b setSupportActionProvider(ActionProvider actionProvider);

    public ActionProvider getSupportActionProvider();

    public View getActionView();

    public boolean isActionViewExpanded();

    public void setShowAsAction(int actionEnum);
}
