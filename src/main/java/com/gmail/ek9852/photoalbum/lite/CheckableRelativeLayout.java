/*
 * A RelativeLayout that keeps a checked flag and adds android's state_checked to its drawable
 * state while the flag is set, so state-list drawables can show it.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

public class CheckableRelativeLayout extends RelativeLayout implements Checkable {

        private boolean checked;
        private final static int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

        public CheckableRelativeLayout(Context context, AttributeSet attrs) {
                super(context, attrs);
        }

        public boolean isChecked() {
                return checked;
        }

        @Override
        protected int[] onCreateDrawableState(int extraSpace) {

                // Asks for one extra slot so mergeDrawableStates has room for state_checked.
                final int[] drawableState = super.onCreateDrawableState(extraSpace+1);

                if (isChecked()) {
                        mergeDrawableStates(drawableState, CHECKED_STATE_SET);
                }

                return drawableState;
        }

        public void setChecked(boolean checked) {
                // The drawable state is refreshed only when the value really changes.
                if (this.checked != checked) {
                        this.checked = checked;
                        refreshDrawableState();
                }
        }

        public void toggle() {
                setChecked(!checked);
        }
}
