/*
 * Wraps an Android Dialog built from a layout with a title, a message and two buttons, and reports
 * which button was pressed. The constructor builds and wires everything, and show() then displays
 * it. Either button first calls the registered DialogClick, if one is set, and then dismisses the
 * dialog. Outside touches cannot cancel it, and its key listener lets only a first back-key press
 * through.
 */
package com.dalrora.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dalrora.R;

public class AppDialog {
	
	private Dialog dialog;
	
	private Context context;
	
	/**
	 * Set through setOnDialogClickListener and may stay null, in which case the buttons only
	 * dismiss.
	 */
	DialogClick dialogClick;
	
	public AppDialog(Context context,String title,String content){
		this.context = context;
		dialog = new Dialog(context,R.style.MyDialog);
		View dialog_view = View.inflate(context, R.layout.activity_dialog, null);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(dialog_view);
		// keylistener is a field initializer, so it is already assigned when the constructor body
		// reaches this line.
		dialog.setOnKeyListener(keylistener);
		dialog.setCancelable(false);
		
		Button btn_sure = (Button) dialog_view.findViewById(R.id.btn_dialog_yes);
		Button btn_no = (Button) dialog_view.findViewById(R.id.btn_dialog_no);
		TextView dialog_title = (TextView) dialog_view.findViewById(R.id.dialog_title);
		TextView dialog_content = (TextView) dialog_view.findViewById(R.id.dialog_content);
		
		dialog_title.setText(title);
		dialog_content.setText(content);
		
		btn_sure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is called before the dialog closes.
				if(dialogClick != null)
					dialogClick.sure();
				dissmiss();
			}
		});
		btn_no.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(dialogClick != null)
					dialogClick.noSure();
				dissmiss();
			}
		});
	}
	
	public void show(){
		dialog.show();
	}
	
	public void dissmiss(){
		dialog.dismiss();
	}
	
	/**
	 * 监听按键：首次按下返回键不拦截，其余按键全部拦截
	 */
	DialogInterface.OnKeyListener keylistener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode,
                KeyEvent event) {
            // Returning false leaves a first, non-repeated back press to the dialog's normal
            // handling. Returning true consumes repeated back presses and every other key.
            if (keyCode == KeyEvent.KEYCODE_BACK
                    && event.getRepeatCount() == 0) {
                return false;
            } else {
                return true;
            }
        }
    };
    
    public void setOnDialogClickListener(DialogClick dc){
    	dialogClick = dc;
    }
    
    /**
     * Button callback: sure() runs for btn_dialog_yes and noSure() for btn_dialog_no.
     */
    public interface DialogClick{
    	public void sure();
    	public void noSure();
    }
}
