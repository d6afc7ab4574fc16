/*
 * A Dialog subclass that shows a text field with confirm and cancel buttons. Clicks go to a
 * myonClickListener set through OnDialogCallback. The views are looked up in onCreate, which runs
 * when the dialog is first shown, so the fields are null until then.
 */
package com.dalrora.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dalrora.R;

public class ModifidDialog extends Dialog  implements android.view.View.OnClickListener{
	private Button yes;
	private Button no;
	private EditText etAlter;
	public ModifidDialog(Context context) {
		super(context);
	}
	public ModifidDialog(Context context, int theme) {
		super(context, theme);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_expandablelistview_dialog);
		yes = (Button)findViewById(R.id.btn_alter_yes);
		no = (Button)findViewById(R.id.btn_alter_no);
		etAlter = (EditText)findViewById(R.id.et_alter);
		yes.setOnClickListener(this);
		no.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_alter_yes:
			listener.ok();
			break;
		case R.id.btn_alter_no:
			listener.no();
			break;
		}
	}
	public myonClickListener listener;
	public void OnDialogCallback(myonClickListener listener){
		this.listener = listener;
	}
	public interface myonClickListener{
		public void ok();
		public void no();
	}
}
