/*
 * Dialog-styled screen that asks for a nickname. OK validates the input and returns it to the
 * caller as the "nickname" extra with RESULT_OK. Cancel and the back key instead open
 * QueryActivity and close this screen without setting a result.
 */
package com.dalrora.activity.action;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dalrora.R;
import com.dalrora.activity.BaseActivity;
import com.dalrora.util.ActivityCollector;
import com.dalrora.util.MyLog;
import com.dalrora.util.MyToastView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("ShowToast")
public class BindInfoDialog extends BaseActivity implements View.OnClickListener {
	private EditText editText_bind_name;// 昵称
	private Button btn_bind_cancel, btn_bind_ok;
	// 正则
	private Pattern p;
	private Matcher m;
	private String nickname;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bind_info);
		// Touches outside the dialog window do not close it, so only the buttons or the back key
		// leave.
		setFinishOnTouchOutside(false);
		intiView();
	}

	private void intiView() {
		editText_bind_name = (EditText) findViewById(R.id.editText_bind_name);
		btn_bind_cancel = (Button) findViewById(R.id.btn_bind_cancel);
		btn_bind_ok = (Button) findViewById(R.id.btn_bind_ok);

		btn_bind_cancel.setOnClickListener(this);
		btn_bind_ok.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_bind_cancel:
			// No result is set on this path, so the caller receives the default RESULT_CANCELED.
			Intent intent = new Intent(BindInfoDialog.this, QueryActivity.class);
			startActivity(intent);
			finish();
			break;

		case R.id.btn_bind_ok:
			nickname = editText_bind_name.getText().toString().trim();
			MyLog.i("main", "==nickname =" + nickname);
			if (TextUtils.isEmpty(nickname)) {
				MyToastView.getInstance().Toast(this, "请输入昵称");
				break;
			}

			// find() needs just one character in this range anywhere in the text. For example,
			// "ab中" passes and "abc" is rejected. The empty case is already handled above.
			p = Pattern.compile("[一-龥]+");
			m = p.matcher(nickname);
			if (!m.find()) {
				MyToastView.getInstance().Toast(this, "请输入中文");
				break;
			}
			Intent resultIntent = new Intent();
			resultIntent.putExtra("nickname", nickname);
			setResult(RESULT_OK, resultIntent);
			finish();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent(BindInfoDialog.this, QueryActivity.class);
		startActivity(intent);
		finish();
		super.onBackPressed();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityCollector.removeActivity(BindInfoDialog.this);
	}
}
