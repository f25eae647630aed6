package android.support.v4.c.a;

import android.support.v4.view.e;
import android.support.v4.view.l;
import android.view.MenuItem;
import android.view.View;

/**
 * Adds action-view and show-as-action methods to MenuItem; both setters named a are declared to
 * return this type rather than MenuItem.
 */
public interface b extends MenuItem {
    public MenuItem setActionView(View paramView);

    public MenuItem setActionView(int paramInt);

    public MenuItem setShowAsActionFlags(int paramInt);

    public b a(l.e paramE);

    public boolean collapseActionView();

    public boolean expandActionView();

    public b a(e paramE);

    public e a();

    public View getActionView();

    public boolean isActionViewExpanded();

    public void setShowAsAction(int paramInt);
}
