// Stand-in for androidx.appcompat.widget.SearchView (AndroidX AppCompat, not available here).
// A horizontal row of a magnifier icon, a one-line query field and a clear button. The children
// take their ids from the app's resources by name (search_mag_icon, search_src_text,
// search_close_btn). Every text change goes to OnQueryTextListener.onQueryTextChange, the
// keyboard's search/enter action to onQueryTextSubmit.
package androidx.appcompat.widget;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SearchView extends LinearLayout {

    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);
    }

    private final ImageView magnifierIcon;
    private final EditText queryText;
    private final ImageView closeButton;
    private OnQueryTextListener queryTextListener;
    private boolean iconified = true;

    public SearchView(Context context) {
        this(context, null);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int iconSize = Math.round(40 * getResources().getDisplayMetrics().density);

        this.magnifierIcon = new ImageView(context);
        this.magnifierIcon.setId(idNamed("search_mag_icon"));
        this.magnifierIcon.setImageResource(android.R.drawable.ic_menu_search);
        this.magnifierIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setIconified(false);
                SearchView.this.queryText.requestFocus();
            }
        });
        addView(this.magnifierIcon, new LayoutParams(iconSize, iconSize));

        this.queryText = new EditText(context);
        this.queryText.setId(idNamed("search_src_text"));
        this.queryText.setSingleLine(true);
        this.queryText.setInputType(InputType.TYPE_CLASS_TEXT);
        this.queryText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        this.queryText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (SearchView.this.queryTextListener != null) {
                    SearchView.this.queryTextListener.onQueryTextChange(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        this.queryText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean enterKey = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
                if (actionId != EditorInfo.IME_ACTION_SEARCH && !enterKey) {
                    return false;
                }
                if (enterKey && event.getAction() != KeyEvent.ACTION_DOWN) {
                    return true;
                }
                submitQuery();
                return true;
            }
        });
        addView(this.queryText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        this.closeButton = new ImageView(context);
        this.closeButton.setId(idNamed("search_close_btn"));
        this.closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        this.closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap here only empties the field. In AppCompat, a tap on an empty field
                // collapses a view that is iconified by default, and a tap on a non-empty one also
                // refocuses the field and shows the keyboard.
                SearchView.this.queryText.setText("");
            }
        });
        addView(this.closeButton, new LayoutParams(iconSize, iconSize));
        setIconified(true);
    }

    private int idNamed(String name) {
        int id = getResources().getIdentifier(name, "id", getContext().getPackageName());
        return id != 0 ? id : View.NO_ID;
    }

    /** When true the view shows only the magnifier until it is tapped. */
    public void setIconifiedByDefault(boolean iconifiedByDefault) {
        setIconified(iconifiedByDefault);
    }

    private void setIconified(boolean iconified) {
        this.iconified = iconified;
        int fieldVisibility = iconified ? GONE : VISIBLE;
        this.queryText.setVisibility(fieldVisibility);
        this.closeButton.setVisibility(fieldVisibility);
    }

    public void setQueryHint(CharSequence hint) {
        this.queryText.setHint(hint);
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        this.queryTextListener = listener;
    }

    private void submitQuery() {
        String query = this.queryText.getText().toString();
        // Any query, even an empty or blank one, reaches onQueryTextSubmit in this stub, whereas
        // AppCompat submits only text that is not blank after trimming.
        boolean handled = this.queryTextListener != null && this.queryTextListener.onQueryTextSubmit(query);
        if (!handled) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
            }
        }
    }

    /** Focus asked of an expanded search view goes to its query field. */
    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        if (this.iconified) {
            return super.requestFocus(direction, previouslyFocusedRect);
        }
        return this.queryText.requestFocus(direction, previouslyFocusedRect);
    }
}
