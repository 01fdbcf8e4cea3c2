/*
 * Shows a menu of parameter types as an expandable list and hands the chosen label and type back
 * to the calling activity. Menus are flat arrays of alternating label and type strings from
 * MenuDataUtils.getLayerList. A type that starts with "menu_" names another such array, so that
 * entry opens into a deeper level. onCreate builds a TopLevelAdapter from the typeExtra list,
 * marks the oldTypeExtra value as selected and expands the group that holds it. Each child of a
 * top-level menu group is a nested ChildExpandableListView driven by a SubMenuAdapter, and that
 * nested list can expand one level further. Both lists send clicks back to this activity, where a
 * leaf row sets the result and finishes, while the arrow on a leaf row opens StormDetailActivity
 * in info mode.
 */
package com.ralsaria.pflotsh.library_a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ParameterExpandableListViewActivity extends BaseActivity implements ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener {
    /**
     * Intent extra keys read in onCreate: oldTypeExtra carries the type to highlight and expand
     * toward, and typeExtra names the layer list that forms the top level.
     */
    public static String oldTypeExtra = "com.ralsaria.pflotsh.oldType";
    public static String typeExtra = "com.ralsaria.pflotsh.type";
    ExpandableListView list;
    /**
     * Read from resources in onCreate before any row is drawn. Leaf rows whose type equals the
     * adapter's selected item are painted with it.
     */
    private int highlightColor;

    /**
     * labelAndType holds a {label, type} pair as built by getGroup or getChild; index 0 becomes the
     * "description" extra and index 1 the "type" extra returned to the caller.
     */
    private void setResultAndFinish(String[] labelAndType) {
        // Index 0 of the pair goes out as "description" and index 1 as "type".
        // overridePendingTransition(0, 0) follows finish() so the activity closes without an
        // animation.
        Intent param = new Intent();
        param.putExtra("description", labelAndType[0]);
        param.putExtra("type", labelAndType[1]);
        setResult(Activity.RESULT_OK, param);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Resolves a drawable by resource name in this app's package. On a miss it logs and returns
     * null, which leaves the ImageView it is passed to without an image.
     */
    public Drawable getDrawable(String name) {
        Resources resources = getResources();
        int drawableId = resources.getIdentifier(name, "drawable", getPackageName());
        if (drawableId == 0) {
            Log.e("pflotshStorm", "String " + name + " not found in translations");
            return null;
        } else {
            return resources.getDrawable(drawableId);
        }
    }

    /**
     * Turns a label key into the localized string. If the resource is absent, or the lookup by id
     * throws, it returns the key itself, so a row still shows some text. The call inside resolves
     * to Activity.getString(int), not to this overload.
     */
    public String getString(String name) {
        Resources resources = getResources();
        int stringId = resources.getIdentifier(name, "string", getPackageName());
        if (stringId == 0) {
            Log.e("pflotshStorm", "String " + name + " not found in translations");
            return name;
        } else {
            String resString;
            try {
                resString = getString(stringId);
            } catch (Exception e) {
                Log.e("superhd", "Could not find: " + name);
                return name;
            }
            return resString;
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        ExpandableListAdapter mainListAdapter = parent.getExpandableListAdapter();
        String[] labelAndType = (String[]) (mainListAdapter.getChild(groupPosition, childPosition));
        setResultAndFinish(labelAndType);
        return true;
    }

    /**
     * Nested list placed as a child row inside the top-level list.
     */
    class ChildExpandableListView extends ExpandableListView {

        public ChildExpandableListView(Context context) {
            super(context);
        }

        // Lets the nested list take as much height as its content needs.
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The AT_MOST spec with a very large size lets the nested list measure all of its rows
            // instead of the height the outer list would give it.
            int heightMeasureSpecCustom = MeasureSpec.makeMeasureSpec(999999, MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, heightMeasureSpecCustom);
        }
    }

    /**
     * Adapter for a nested list built from one child entry of a top-level menu group. Its groups
     * are either the entries of that child's own layer list or the child pair itself. Groups whose
     * type starts with "menu_" open once more into leaf rows drawn by getChildView.
     */
    class SubMenuAdapter implements ExpandableListAdapter {
        String[] items;
        String selectedItem;
        int groupIndex;

        /**
         * Converts density-independent pixels to pixels and truncates. At a display density of
         * 2.0, 60 dp gives 120 px.
         */
        private int dpToPx(int dp) {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
            return px;
        }

        /**
         * When label does not resolve to a layer list, the adapter falls back to a single group
         * made of the pair itself, e.g. ("label", "TYPE") gives one selectable row.
         */
        public void setItems(String label, String type) {
            // If the label has no layer list, the pair itself becomes the only group.
            // getChildrenCount then treats it as a leaf unless the type starts with "menu_".
            items = MenuDataUtils.getLayerList(label);
            if (items == null) {
                items = new String[]{label, type};
            }
        }

        public void setSelectedItem(String sel) {
            selectedItem = sel;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
        }

        @Override
        public int getGroupCount() {
            // Entries alternate label and type, so each pair is one group. Six entries give three
            // groups, and integer division drops an odd trailing entry.
            return items.length / 2;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // The group's type string is the key for the next layer list, and that list is fetched
            // again on every call. Only types with the "menu_" prefix have children.
            String groupType = items[groupPosition * 2 + 1];
            if (groupType.startsWith("menu_")) {
                String[] level2 = MenuDataUtils.getLayerList(items[groupPosition * 2 + 1]);
                return level2.length / 2;
            } else {
                return 0;
            }

        }

        @Override
        public Object getGroup(int groupPosition) {
            // Pair {label, type} that onGroupClick passes to setResultAndFinish when the group has
            // no children.
            String ret[] = {items[groupPosition * 2], items[groupPosition * 2 + 1]};
            return ret;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            String groupType = items[groupPosition * 2 + 1];
            if (groupType.startsWith("menu_")) {
                String[] level2 = MenuDataUtils.getLayerList(items[groupPosition * 2 + 1]);
                // Child c reads entries 2c and 2c+1 of the nested list, so childPosition 1 gives
                // level2[2] and level2[3].
                String ret[] = {level2[2 * childPosition], level2[2 * childPosition + 1]};
                return ret;
            } else {
                return 0;
            }
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A fresh row is inflated on every call and convertView is not reused. The row height
            // is fixed at 60 dp.
            View rowView = inflater.inflate(R.layout.stormlistdetail_menu_item, null);
            rowView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(60)));
            TextView layerNameView = rowView.findViewById(R.id.storm_detail_list_parameter_textview);
            layerNameView.setText(getString(items[groupPosition * 2]));

            ImageView iconView = rowView.findViewById(R.id.storm_detail_list_parameter_image);
            String stringType = items[2 * groupPosition + 1];
            boolean isLevel2 = stringType.toLowerCase().replace("_", "").startsWith("menu");
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) iconView.getLayoutParams();
            // A 37 dp start margin indents the icon under the top-level rows, and leaf rows in
            // getChildView use 53 dp, so the indent grows with depth.
            params.setMarginStart(dpToPx(37));
            iconView.setLayoutParams(params);

            iconView.setImageDrawable(getDrawable("menuairlevels"));

            ImageView infoArrow = rowView.findViewById(R.id.storm_detail_list_arrow_image);
            View divider = rowView.findViewById(R.id.storm_detail_list_parameter_divider);
            String type = items[groupPosition * 2 + 1];
            // Menu groups hide the info arrow. Leaf groups show it, hide the icon and divider, and
            // take the highlight when their type equals selectedItem.
            if (type.startsWith("menu")) {
                infoArrow.setVisibility(View.GONE);
            } else {
                infoArrow.setVisibility(View.VISIBLE);
                iconView.setVisibility(View.INVISIBLE);
                divider.setVisibility(View.GONE);
                if (items[2 * groupPosition + 1].equals(selectedItem)) {
                    rowView.setBackgroundColor(highlightColor);
                }
            }
            // The arrow opens StormDetailActivity in info mode for this row's type. "RADARPR" is
            // sent as "SWEEP_V", and any other type has slashes turned into underscores, so "A/B"
            // becomes "A_B".
            infoArrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent myIntent = new Intent(ParameterExpandableListViewActivity.this, StormDetailActivity.class);
                    myIntent.putExtra("com.ralsaria.pflotsh.stormDetailIntent", "info");
                    if (items[groupPosition * 2 + 1].equals("RADARPR")) {
                        myIntent.putExtra("type", "SWEEP_V");
                    } else {
                        myIntent.putExtra("type", items[groupPosition * 2 + 1].replace("/", "_"));
                    }
                    startActivity(myIntent);
                }
            });
            return rowView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // A group with no children has no child rows to draw.
            if (getChildrenCount(groupPosition) == 0) {
                return null;
            }
            // Re-fetches the nested layer list from the group's type. Child c reads label 2c and
            // type 2c+1.
            String[] level2 = MenuDataUtils.getLayerList(items[groupPosition * 2 + 1]);

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.stormlistdetail_menu_item, null);
            rowView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(60)));
            TextView layerNameView = rowView.findViewById(R.id.storm_detail_list_parameter_textview);
            layerNameView.setText(getString(level2[childPosition * 2]));

            ImageView iconView = rowView.findViewById(R.id.storm_detail_list_parameter_image);

            ViewGroup.MarginLayoutParams params = (LinearLayout.LayoutParams)iconView.getLayoutParams();
            params.setMarginStart(dpToPx(53));
            iconView.setLayoutParams(params);

            iconView.setImageDrawable(getDrawable("menuairlevels"));

            ImageView infoArrow = rowView.findViewById(R.id.storm_detail_list_arrow_image);
            View divider = rowView.findViewById(R.id.storm_detail_list_parameter_divider);
            // Menu entries keep the icon and make the arrow INVISIBLE, which keeps its space. Leaf
            // entries swap the two, drop the divider and can be highlighted.
            if (level2[childPosition * 2 + 1].startsWith("menu")) {
                iconView.setVisibility(View.VISIBLE);
                infoArrow.setVisibility(View.INVISIBLE);

            } else {
                iconView.setVisibility(View.INVISIBLE);
                infoArrow.setVisibility(View.VISIBLE);
                divider.setVisibility(View.GONE);
                if (level2[childPosition * 2 + 1].equals(selectedItem)) {
                    rowView.setBackgroundColor(highlightColor);
                }
            }
            infoArrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent myIntent = new Intent(ParameterExpandableListViewActivity.this, StormDetailActivity.class);
                    myIntent.putExtra("com.ralsaria.pflotsh.stormDetailIntent", "info");
                    // level2 and childPosition are captured by the listener. The same type mapping
                    // as the group arrow applies.
                    if (level2[childPosition * 2 + 1].equals("RADARPR")) {
                        myIntent.putExtra("type", "SWEEP_V");
                    } else {
                        myIntent.putExtra("type", level2[childPosition * 2 + 1].replace("/", "_"));
                    }
                    startActivity(myIntent);
                }
            });
            return rowView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Every child reports selectable, so its clicks reach onChildClick.
            return true;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public void onGroupExpanded(int groupPosition) {
        }

        @Override
        public void onGroupCollapsed(int groupPosition) {
        }

        @Override
        public long getCombinedChildId(long groupId, long childId) {
            return 0;
        }

        @Override
        public long getCombinedGroupId(long groupId) {
            return 0;
        }
    }

    /**
     * Root adapter over the layer list named by typeExtra. A group that starts with "menu_" has
     * one child per entry of its nested list, and each child is drawn as a whole nested list.
     */
    public class TopLevelAdapter implements ExpandableListAdapter {
        String[] items;
        String selectedItem;

        private int dpToPx(int dp) {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
            return px;
        }

        public void setItems(String features) {
            // Unlike SubMenuAdapter.setItems, this keeps whatever getLayerList returns and has no
            // fallback pair.
            items = MenuDataUtils.getLayerList(features);
        }

        public void setSelectedItem(String sel) {
            selectedItem = sel;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public int getGroupCount() {
            return items.length / 2;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            String groupType = items[groupPosition * 2 + 1];
            if (groupType.startsWith("menu_")) {
                String[] level2 = MenuDataUtils.getLayerList(items[groupPosition * 2 + 1]);
                return level2.length / 2;
            } else {
                return 0;
            }

        }

        @Override
        public Object getGroup(int groupPosition) {
            String ret[] = {items[groupPosition * 2], items[groupPosition * 2 + 1]};
            return ret;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            String groupType = items[groupPosition * 2 + 1];
            if (groupType.startsWith("menu_")) {
                String[] level2 = MenuDataUtils.getLayerList(items[groupPosition * 2 + 1]);
                String ret[] = {level2[2 * childPosition], level2[2 * childPosition + 1]};
                return ret;
            } else {
                return 0;
            }
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.stormlistdetail_menu_item, null);
            // Top-level rows are 56 dp high, while nested rows are 60 dp.
            rowView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(56)));
            TextView layerNameView = rowView.findViewById(R.id.storm_detail_list_parameter_textview);
            layerNameView.setText(getString(items[groupPosition * 2]));

            ImageView iconView = rowView.findViewById(R.id.storm_detail_list_parameter_image);
            // The icon name comes from the type: it is lowercased, stripped of "/" and "_",
            // "radarmerged" is mapped to "radar", and "menu" is prefixed unless already present.
            // "RADAR_MERGED" becomes "radarmerged", then "radar", then "menuradar". "menu_foo"
            // becomes "menufoo" and stays that way.
            String iconName = items[2 * groupPosition + 1];
            iconName = iconName.toLowerCase().replace("/", "");
            iconName = iconName.replace("_", "");
            if (iconName.equals("radarmerged")) {
                iconName = "radar";
            }

            if (!iconName.startsWith("menu")) {
                iconName = "menu" + iconName;
            }
            iconView.setImageDrawable(getDrawable(iconName));

            ImageView infoArrow = rowView.findViewById(R.id.storm_detail_list_arrow_image);
            View divider = rowView.findViewById(R.id.storm_detail_list_parameter_divider);
            String type = items[groupPosition * 2 + 1];
            // Menu groups show the divider and hide the arrow. Leaf groups do the reverse and are
            // highlighted when their type equals selectedItem.
            if (type.startsWith("menu")) {
                infoArrow.setVisibility(View.GONE);
                divider.setVisibility(View.VISIBLE);
            } else {
                infoArrow.setVisibility(View.VISIBLE);
                divider.setVisibility(View.GONE);
                if (items[2 * groupPosition + 1].equals(selectedItem)) {
                    rowView.setBackgroundColor(highlightColor);
                }
            }

            infoArrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent myIntent = new Intent(ParameterExpandableListViewActivity.this, StormDetailActivity.class);
                    myIntent.putExtra("com.ralsaria.pflotsh.stormDetailIntent", "info");
                    // Same mapping as the nested arrows, with one added case: the exact type
                    // "radarmerged" is sent as "REFBrad_pubnc".
                    if (items[groupPosition * 2 + 1].equals("RADARPR")) {
                        myIntent.putExtra("type", "SWEEP_V");
                    } else if (items[groupPosition * 2 + 1].equals("radarmerged")) {
                        myIntent.putExtra("type", "REFBrad_pubnc");
                    } else {
                        myIntent.putExtra("type", items[groupPosition * 2 + 1].replace("/", "_"));
                    }
                    startActivity(myIntent);
                }
            });
            return rowView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            if (getChildrenCount(groupPosition) == 0) {
                return null;
            }
            String[] level2 = MenuDataUtils.getLayerList(items[groupPosition * 2 + 1]);

            // A new nested list and adapter are built on every call. The child's pair is passed to
            // setItems, which either expands the child's type into its own list or uses the pair
            // as a single group.
            ExpandableListView subList = new ChildExpandableListView(ParameterExpandableListViewActivity.this);

            SubMenuAdapter adapter = new SubMenuAdapter();
            // Hides the default expand indicator on the nested list.
            subList.setGroupIndicator(null);
            adapter.setItems(level2[childPosition * 2], level2[childPosition * 2 + 1]);
            // The selection is passed down so that matching rows are highlighted at every depth.
            adapter.setSelectedItem(selectedItem);
            adapter.groupIndex = groupPosition;
            subList.setAdapter(adapter);
            // Registers this activity as the nested list's listener, so a pick inside it finishes
            // the activity through the same handlers as the top level.
            subList.setOnChildClickListener(ParameterExpandableListViewActivity.this);
            subList.setOnGroupClickListener(ParameterExpandableListViewActivity.this);
            return subList;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public void onGroupExpanded(int groupPosition) {
        }

        @Override
        public void onGroupCollapsed(int groupPosition) {
        }

        @Override
        public long getCombinedChildId(long groupId, long childId) {
            return 0;
        }

        @Override
        public long getCombinedGroupId(long groupId) {
            return 0;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded before the adapter is attached, so the highlight color is set by the time rows
        // are drawn.
        highlightColor = getResources().getColor(R.color.highlight);
        setContentView(R.layout.parameter_expandable_list_activity);

        // If the extra is absent, oldType is null, and equals(null) is false, so no row is
        // highlighted.
        String oldType = getIntent().getStringExtra(oldTypeExtra);
        String type = getIntent().getStringExtra(typeExtra);
        list = findViewById(R.id.parameter_expandable_list);
        TopLevelAdapter adapter = new TopLevelAdapter();
        adapter.setItems(type);
        adapter.setSelectedItem(oldType);
        list.setAdapter(adapter);
        list.setOnChildClickListener(this);
        list.setOnGroupClickListener(this);
        // Zero divider height removes the list's own separators, and rows toggle their own divider
        // views instead.
        list.setDividerHeight(0);


        // findMenuIndex returns {group, child} for the previous selection. A group of -1 means it
        // was not found, and in that case nothing is expanded.
        int[] groupChildIndex = MenuDataUtils.findMenuIndex(oldType, type);
        int groupIndex = groupChildIndex[0];
        int childIndex = groupChildIndex[1];
        if (groupIndex != -1) {
            expandGroupAt(groupIndex);
        }

    }


    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

        ExpandableListAdapter mainListAdapter = parent.getExpandableListAdapter();
        // A group with no children is a leaf, so clicking it returns its pair at once. Returning
        // false for a menu group lets the list run its default expand or collapse.
        if (mainListAdapter.getChildrenCount(groupPosition) == 0) {
            String[] labelAndType = (String[]) (mainListAdapter.getGroup(groupPosition));
            setResultAndFinish(labelAndType);

            return true;
        }
        return false;
    }

    /**
     * Relies on list, which is assigned in onCreate. index must be a valid top-level group
     * position.
     */
    public void expandGroupAt(int index) {
        list.expandGroup(index);
    }
}
