// Stand-in for the login SDK's EditTextWithClearButton (com.tencent.tls.customview): a plain EditText.
package com.tencent.tls.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class EditTextWithClearButton extends EditText {
	public EditTextWithClearButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
