// Stand-in for com.google.android.material.navigation.NavigationView (Material Components, not
// available here). Inflates the menu resource named by the layout attribute app:menu (the app
// declares <attr name="menu" format="reference"/>) and shows one row per visible item (icon and
// title) in a list, at most 280 dp wide; a tap on a row calls the OnNavigationItemSelectedListener
// with that MenuItem.
package com.google.android.material.navigation;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class NavigationView extends FrameLayout {
    private static final String APP_NAMESPACE = "http://schemas.android.com/apk/res-auto";

    public interface OnNavigationItemSelectedListener {
        boolean onNavigationItemSelected(MenuItem item);
    }

    private final List<MenuItem> items = new ArrayList<>();
    private final ArrayAdapter<MenuItem> adapter;
    private ColorStateList itemIconTint;
    private OnNavigationItemSelectedListener listener;

    public NavigationView(Context context) {
        this(context, null);
    }

    public NavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getBackground() == null) {
            TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorBackground});
            setBackgroundColor(a.getColor(0, 0xFFFFFFFF));
            a.recycle();
        }
        int menuRes = attrs == null ? 0 : attrs.getAttributeResourceValue(APP_NAMESPACE, "menu", 0);
        if (menuRes != 0) {
            Menu menu = new PopupMenu(context, this).getMenu();
            new MenuInflater(context).inflate(menuRes, menu);
            addVisibleItems(menu);
        }
        final int iconPadding = Math.round(24 * getResources().getDisplayMetrics().density);
        this.adapter = new ArrayAdapter<MenuItem>(context, android.R.layout.simple_list_item_1, this.items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                MenuItem item = getItem(position);
                row.setText(item.getTitle());
                Drawable icon = item.getIcon();
                if (icon != null) {
                    icon = icon.mutate();
                    icon.setTintList(NavigationView.this.itemIconTint);
                }
                row.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
                row.setCompoundDrawablePadding(iconPadding);
                return row;
            }
        };
        ListView list = new ListView(context);
        list.setAdapter(this.adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (NavigationView.this.listener != null) {
                    NavigationView.this.listener.onNavigationItemSelected(NavigationView.this.items.get(position));
                }
            }
        });
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** At most 280 dp wide, so that the content beside the open drawer stays in reach. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = Math.round(280 * getResources().getDisplayMetrics().density);
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? maxWidth
                : Math.min(MeasureSpec.getSize(widthMeasureSpec), maxWidth);
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
    }

    private void addVisibleItems(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (!item.isVisible()) {
                continue;
            }
            if (item.hasSubMenu()) {
                addVisibleItems(item.getSubMenu());
            } else {
                this.items.add(item);
            }
        }
    }

    /** Tint for the item icons; null shows them in their own colours. */
    public void setItemIconTintList(ColorStateList tint) {
        this.itemIconTint = tint;
        this.adapter.notifyDataSetChanged();
    }

    public void setNavigationItemSelectedListener(OnNavigationItemSelectedListener listener) {
        this.listener = listener;
    }
}
