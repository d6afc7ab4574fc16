/*
 * Shows a dialog sized to the screen width and height stored by the application and inflated from
 * dialog_avshow. Its close button forwards to a MyOnClick callback. The dialog is kept in a static
 * field, so dismiss() on any instance closes the one most recently shown.
 */
package com.dalrora.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.dalrora.R;
import com.dalrora.RmApplication;

public class AvalertDialog {
	
	/**
	 * Static, so it is shared by all instances and replaced on each show().
	 */
	static Dialog waitDialog;
	Button btn;
	MyOnClick clickLister;
	
	public void show(Context context){
		int width = RmApplication.getInstance().getWidthPixels();
		int height = RmApplication.getInstance().getHeiPixels();
		//set alert dialog size
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width,height);
		View v = View.inflate(context, R.layout.dialog_avshow, null);
		waitDialog = new Dialog(context,R.style.MyDialog);
		
		btn = (Button)v.findViewById(R.id.btn_close_id);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button does not close the dialog itself, and setClickLister must have been
				// called before it is tapped.
				clickLister.myClick();
			}
		});
		
		waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		waitDialog.setContentView(v,params);
		waitDialog.setCancelable(true);
		waitDialog.show();
	}
	
	public void dismiss(){
		// Does nothing before the first show() or when the dialog is already hidden.
		if(waitDialog != null){
			if(waitDialog.isShowing()){
				waitDialog.dismiss();
			}
		}
	}
	public void setClickLister(MyOnClick clickLister){
		this.clickLister = clickLister;
	}
	public interface MyOnClick{
		public void myClick();
	}
}
