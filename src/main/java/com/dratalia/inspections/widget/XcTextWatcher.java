package com.dratalia.inspections.widget;

import android.text.Editable;
import android.text.TextWatcher;

/** A TextWatcher that does nothing until a screen overrides one of its methods. */
public class XcTextWatcher implements TextWatcher {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
