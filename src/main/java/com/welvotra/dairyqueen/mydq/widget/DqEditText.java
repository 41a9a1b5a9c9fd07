/*
 * An EditText drawn in FontType.AVENIR with two extra states. One is an invalid flag that swaps in
 * an error background and later restores the old one. The other is an optional label view that
 * takes the hint's place while the field has focus or holds text. Focus changes and edits clear
 * the invalid flag and re-run the label/hint check.
 */
package com.welvotra.dairyqueen.mydq.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.factory.FontsFactory;
import com.welvotra.dairyqueen.mydq.factory.FontsFactory.FontType;

public class DqEditText extends EditText {

    /**
     * When true, the background is the invalid drawable and savedBackground holds the one to put
     * back.
     */
    private boolean invalid = false;
    private Drawable savedBackground;
    /**
     * Null means unknown, so the next showLabel or showHint applies unconditionally; true or false
     * records the mode last applied.
     */
    private Boolean labelDisplayed;
    private TextView label;

    public DqEditText(Context context) {
        super(context);
        setup();
    }

    public DqEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public DqEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }
    
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
    	super.onFocusChanged(focused, direction, previouslyFocusedRect);

    	if (focused && invalid) {
    		setInvalid(false);
    	}
    	
    	refreshHintAndLabel();
    }

    private void setup() {
    	TextWatcher textWatcher = new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				refreshHintAndLabel();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// Any text change, including setText from code, clears the error marking before
				// the new text lands.
				if (invalid) {
					setInvalid(false);
				}
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
    	};

    	addTextChangedListener(textWatcher);
    }
    
    private void refreshHintAndLabel() {
    	if (label != null) {
	    	// Example: an empty field without focus shows the hint; on focus or after the first
	    	// character the label shows instead.
	    	if (hasFocus() || getText().length() > 0) {
	    		showLabel();
	    	} else {
	    		showHint();
	    	}
    	} else {
    		labelDisplayed = null;
    	}
    }

    private void showLabel() {
		if (labelDisplayed == null || labelDisplayed == false) {
	    	setHint("");
	    	label.setVisibility(View.VISIBLE);
			labelDisplayed = true;
		}
    }

    private void showHint() {
		// The hint takes the label's text; INVISIBLE keeps the label's layout space, so nearby
		// views do not shift.
		if (labelDisplayed == null || labelDisplayed == true) {
	    	setHint(label.getText());
	    	label.setVisibility(View.INVISIBLE);
			labelDisplayed = false;
		}
    }
    
    public void setLabel(TextView label) {
    	this.label = label;
    	refreshHintAndLabel();
    }
    
	public boolean getInvalid() {
		return invalid;
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public void setInvalid(boolean invalid) {
		// The guard matters: a second setInvalid(true) would otherwise save the invalid drawable
		// as savedBackground and lose the original.
		if (this.invalid != invalid) {
			this.invalid = invalid;
	
			if (this.invalid) {
				savedBackground = getBackground();
				setBackgroundResource(R.drawable.textfield_invalid_holo_light);
			} else {
				// setBackground exists from API 16; older devices use the deprecated
				// setBackgroundDrawable.
				if (Build.VERSION.SDK_INT >= 16) {
					setBackground(savedBackground);
				} else {
					setBackgroundDrawable(savedBackground);
				}
			}
		}
	}

	@Override
	public void setTypeface(Typeface tf, int style) {
		super.setTypeface(FontsFactory.get(getContext(), FontType.AVENIR, style));
	}

	@Override
	public void setTypeface(Typeface tf) {
		super.setTypeface(FontsFactory.get(getContext(), FontType.AVENIR, tf));
	}
}
