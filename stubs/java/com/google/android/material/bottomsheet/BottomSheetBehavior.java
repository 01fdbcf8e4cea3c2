// Stand-in for com.google.android.material.bottomsheet.BottomSheetBehavior (Material Components,
// not available here), as a BottomSheetDialog's behaviour. The sheet has no peek height and no
// dragging: it always shows whole (STATE_EXPANDED); STATE_HIDDEN cancels the dialog.
package com.google.android.material.bottomsheet;

public class BottomSheetBehavior {
    public static final int STATE_EXPANDED = 3;
    public static final int STATE_HIDDEN = 5;

    private final BottomSheetDialog dialog;

    BottomSheetBehavior(BottomSheetDialog dialog) {
        this.dialog = dialog;
    }

    public void setState(int state) {
        if (state == STATE_HIDDEN) {
            this.dialog.cancel();
        }
    }
}
