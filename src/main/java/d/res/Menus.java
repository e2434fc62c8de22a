package d.res;

import android.os.Build;
import android.view.Menu;

import unnamed.JobMenuHelpers;

public final class Menus
{

    /**
     * Включить разделители между группами элементов меню (начиная с API 28).
     *
     * @see JobMenuHelpers#enableGroupDivider(Menu)
     */
    public static Menu setup(Menu menu)
    {
        // Group dividers exist from API 28. On older versions the menu is returned unchanged.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            JobMenuHelpers.enableGroupDivider(menu);
        }
        
        return menu;
    }
    
    private Menus() {}
}
