package ids;

import com.ralsaria.pflotsh.library_a.R;

/** Ids of the SearchView's children. **/

public abstract class SearchViewIds {

    public static final int hintIcon = R.id.search_mag_icon;
    public static final int queryText = R.id.search_src_text;
    public static final int buttonIcon = R.id.search_close_btn;

}
