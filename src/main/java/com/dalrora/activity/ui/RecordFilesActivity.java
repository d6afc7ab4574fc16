/*
 * Lists the current device's recording files fetched over HTTP, shows them in a grid, and plays or
 * deletes them. onCreate wires views, dialog and listeners, then initData shows the progress
 * dialog and calls obtainDataList. Its callback refills mDeviceInfos and shows either the grid,
 * the empty-list text or the retry button. The adapter draws each entry of mDeviceInfos and, in
 * edit mode, sends a delete request that removes the entry on success. onItemClick drives the one
 * MediaPlayer, with mPlay and mPosition marking which item is playing, and onDestroy releases it.
 */
package com.dalrora.activity.ui;

import android.app.Dialog;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.dalrora.R;
import com.dalrora.RmApplication;
import com.dalrora.activity.BaseActivity;
import com.dalrora.data.DeviceInfosModel;
import com.dalrora.data.RecordFileInfo;
import com.dalrora.data.RecordFileModel;
import com.dalrora.util.MD5;
import com.dalrora.util.VibrateHelp;
import com.dalrora.util.ViewClickExtra;
import com.dalrora.util.VoiceHelp;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * 录音文件界面
 */
public class RecordFilesActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	private ImageView mIvBack;
	private TextView mTvEdit;
	private GridView mGvFiles;
	/**
	 * Shared by the network callback, the adapter and playback; each entry holds device name, file
	 * path and a playing flag that picks the row icon.
	 */
	private List<DeviceInfosModel> mDeviceInfos = new ArrayList<DeviceInfosModel>();
	private RecordFileAdapter mAdapter;
	private Dialog mProgressDialog;
	/**
	 * Read by both the list request and the delete request, so it must be set before either runs.
	 */
	private String mUrl;
	private MediaPlayer mPlayer;
	private Button mObtainFile;
	private String mDeviceId;
	private TextView mNoneFile;
	/**
	 * True from onPrepared until completion or pause; while true, taps on any other item only show
	 * a toast.
	 */
	private Boolean mPlay = false;
	/**
	 * Index of the item last started, compared in onItemClick to decide whether a tap pauses.
	 */
	private int mPosition;
	/**
	 * Text view inside the progress dialog, so changing it changes the message of every later
	 * show.
	 */
	private TextView mMsg;
	/**
	 * Edit mode toggled by tv_files_edit; it shows the delete buttons and turns taps into feedback
	 * only.
	 */
	private Boolean mShowDe = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record_files);
		// A player must exist before the first tap, because onItemClick releases the current one
		// before creating the next.
		mPlayer = new MediaPlayer();
		// Sent as the deviceName parameter of every request.
		mDeviceId = app.getDeviceId_2();
		// Order matters: initEvent and initData use the views found here, and initData shows the
		// dialog built by initDialog.
		initView();
		initDialog();
		initEvent();
		initData();
	}

	private void initDialog() {
		mProgressDialog = new Dialog(this, R.style.progress_dialog);
		mProgressDialog.setContentView(R.layout.progress_dialog);
		mProgressDialog.setCancelable(true);
		mProgressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		mMsg = (TextView) mProgressDialog.findViewById(R.id.id_tv_loadingmsg);
		mMsg.setText("播放准备中...");
	}

	private void initData() {
		mAdapter = new RecordFileAdapter();
		mGvFiles.setAdapter(mAdapter);
		// Shown before the request; both callbacks dismiss it.
		mProgressDialog.show();

		mUrl = "http://records.example:88/RecordFile.php";
		obtainDataList();
	}

	private void obtainDataList() {
		String key = "YOUR_SIGN_KEY";
		// Seconds since the epoch; the signature is MD5 of the key followed by these digits, e.g.
		// time 1234 signs key + "1234", and the same time is sent so both can be matched.
		Long time = System.currentTimeMillis() / 1000;
		String sign = MD5.MD5(key + time);
		OkHttpUtils.get().url(mUrl).addParams("action", "GetFileList").addParams("time", String.valueOf(time)).addParams("sign", sign)
				.addParams("deviceName", mDeviceId).build().execute(new StringCallback() {

					@Override
					public void onResponse(String response, int id) {
						Log.i("获取到的录音文件 》》》", response);
						// Dismissed before parsing so every outcome below closes the dialog.
						mProgressDialog.dismiss();
						try {
							JSONObject jsonObject = new JSONObject(response);
							// statusCode 0 means success; any other code only toasts statusMsg and
							// leaves the views as they were.
							int ret = jsonObject.getInt("statusCode");
							if (ret == 0) {
								// Cleared first so a retry does not duplicate entries.
								mDeviceInfos.clear();
								Gson gson = new Gson();
								RecordFileModel model = gson.fromJson(response, RecordFileModel.class);
								List<RecordFileInfo> data = model.getData();
								if (data.size() > 0) {
									for (RecordFileInfo info : data) {
										// Every fetched entry starts not playing.
										DeviceInfosModel deviveInfo = new DeviceInfosModel(info.getDeviceName(), info.getPath(), false);
										mDeviceInfos.add(deviveInfo);
									}
									mNoneFile.setVisibility(View.GONE);
									mObtainFile.setVisibility(View.GONE);
									mGvFiles.setVisibility(View.VISIBLE);
									mAdapter.notifyDataSetChanged();
								} else {
									mGvFiles.setVisibility(View.GONE);
									mObtainFile.setVisibility(View.GONE);
									mNoneFile.setVisibility(View.VISIBLE);
								}
							} else {
								Toast.makeText(RecordFilesActivity.this, jsonObject.getString("statusMsg"), Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							mGvFiles.setVisibility(View.GONE);
							mNoneFile.setVisibility(View.GONE);
							mObtainFile.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void onError(Call call, Exception exception, int id) {
						mProgressDialog.dismiss();
						mGvFiles.setVisibility(View.GONE);
						mNoneFile.setVisibility(View.GONE);
						mObtainFile.setVisibility(View.VISIBLE);
						Toast.makeText(RecordFilesActivity.this, "请检查网络后重试", Toast.LENGTH_SHORT).show();
					}
				});

	}

	private void initEvent() {
		mGvFiles.setOnItemClickListener(this);
		mTvEdit.setOnClickListener(mListener);
		mIvBack.setOnClickListener(mListener);
		mObtainFile.setOnClickListener(mListener);
	}

	private void initView() {
		mGvFiles = (GridView) findViewById(R.id.gv_record_files);
		mTvEdit = (TextView) findViewById(R.id.tv_files_edit);
		mIvBack = (ImageView) findViewById(R.id.iv_record_back);
		mObtainFile = (Button) findViewById(R.id.bt_obtain_file);
		mNoneFile = (TextView) findViewById(R.id.tv_none_files);
	}

	private ViewClickExtra mListener = new ViewClickExtra() {
		@Override
		public void onClick(View v) {
			super.onClick(v);
			switch (v.getId()) {
			case R.id.iv_record_back:
				Intent mainIntent = new Intent(RecordFilesActivity.this, MainActivity.class);
				startActivity(mainIntent);
				finish();
				break;
			case R.id.tv_files_edit:
				mShowDe = !mShowDe;
				mAdapter.notifyDataSetChanged();
				break;
			case R.id.bt_obtain_file:
				// Retry repeats the list request without showing the progress dialog.
				obtainDataList();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, long id) {

		// Vibration and sound feedback run on every tap, in either mode.
		boolean clickVibrate = RmApplication.getSettingBoolean("clickVibrate", false);
		if (clickVibrate)
			VibrateHelp.vSimple(this, 40);

		boolean clickVoice = RmApplication.getSettingBoolean("clickVoice", false);
		if (clickVoice)
			VoiceHelp.playSound();

		if (!mShowDe) {// 非编辑状态播放录音
			if (!mPlay) {
				mProgressDialog.show();
				mPosition = position;
				String path = mDeviceInfos.get(position).getPath();
				// A released MediaPlayer cannot be reused, so each play builds a fresh player with
				// its own listeners.
				mPlayer.release();
				mPlayer = new MediaPlayer();
				mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				Log.i("播放文件路径>>>>", path);
				try {
					mPlayer.setDataSource(path);
					mPlayer.prepareAsync();
					mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mp) {
							Log.i("播放录音文件>>>", "开始");
							mMsg.setText("删除中");
							mProgressDialog.dismiss();
							mPlay = true;
							// The icon is swapped on the tapped view directly; the adapter redraws
							// it from the playing flag on its next refresh.
							mDeviceInfos.get(position).setPlaying(true);
							((ImageView) view.findViewById(R.id.iv_file_opera_icon)).setImageResource(R.drawable.button_pause);
							mPlayer.start();
						}
					});
					mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							// Resets state so the next tap on any item starts a new playback.
							mPlay = false;
							mDeviceInfos.get(position).setPlaying(false);
							mAdapter.notifyDataSetChanged();
						}
					});
					mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

						@Override
						public boolean onError(MediaPlayer mp, int what, int extra) {
							mProgressDialog.dismiss();
							Toast.makeText(RecordFilesActivity.this, "播放错误", Toast.LENGTH_SHORT).show();
							// Returning false makes MediaPlayer call the completion listener,
							// which clears mPlay and the playing flag.
							return false;
						}
					});
				} catch (IllegalArgumentException e) {
					// Errors from setDataSource or prepareAsync only close the dialog; mPlay stays
					// false, so another tap tries again.
					mProgressDialog.dismiss();
					Log.i("Exception>>>", e.toString());
					e.printStackTrace();
				} catch (SecurityException e) {
					mProgressDialog.dismiss();
					Log.i("Exception>>>", e.toString());
					e.printStackTrace();
				} catch (IllegalStateException e) {
					mProgressDialog.dismiss();
					Log.i("Exception>>>", e.toString());
					e.printStackTrace();
				} catch (IOException e) {
					mProgressDialog.dismiss();
					Log.i("Exception>>>", e.toString());
					e.printStackTrace();
				}
			} else {
				// Tapping the playing item pauses it; tapping it again then finds mPlay false and
				// builds a new player, so playback restarts from the beginning.
				if (mPosition == position) {
					if (mPlayer.isPlaying()) {
						mPlay = false;
						mDeviceInfos.get(position).setPlaying(false);
						mAdapter.notifyDataSetChanged();
						mPlayer.pause();
					}
				} else {
					Toast.makeText(RecordFilesActivity.this, "请勿重复操作", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	private class RecordFileAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Zero rows when the list is null.
			return mDeviceInfos != null ? mDeviceInfos.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return mDeviceInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			ViewHolder vh;
			// Views are looked up once per new row and kept in the tag; recycled rows reuse the
			// holder.
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = View.inflate(RecordFilesActivity.this, R.layout.recordinfo_item, null);
				vh.mFileDelete = (RelativeLayout) convertView.findViewById(R.id.iv_file_delete);
				vh.mFileName = (TextView) convertView.findViewById(R.id.tv_file_name);
				vh.mOperaIcon = (ImageView) convertView.findViewById(R.id.iv_file_opera_icon);
				convertView.setTag(vh);
			}
			vh = (ViewHolder) convertView.getTag();
			final DeviceInfosModel recordFileInfo = mDeviceInfos.get(position);

			/**
			 * 显示文件名称
			 */
			String path = recordFileInfo.getPath();
			// Shows only the part after the last '/', e.g. "/rec/a/x.wav" gives "x.wav"; with no
			// slash lastIndexOf returns -1 and the whole path is shown.
			final String fileName = path.substring(path.lastIndexOf("/") + 1, path.length());
			vh.mFileName.setText(fileName);

			/**
			 * 是否显示删除
			 */
			if (!mShowDe) {
				// Delete buttons appear only in edit mode; toggling mShowDe and refreshing redraws
				// every row.
				vh.mFileDelete.setVisibility(View.GONE);
			} else {
				vh.mFileDelete.setVisibility(View.VISIBLE);
			}

			/**
			 * 播放状态图标
			 */
			if (recordFileInfo.isPlaying()) {
				vh.mOperaIcon.setImageResource(R.drawable.button_pause);
			} else {
				vh.mOperaIcon.setImageResource(R.drawable.button_play);
			}

			/**
			 * 点击删除文件事件
			 */
			vh.mFileDelete.setOnClickListener(new ViewClickExtra() {
				@Override
				public void onClick(View v) {
					super.onClick(v);
					// The listener is rebuilt on each getView, so fileName and recordFileInfo
					// belong to the row now shown in this recycled view.
					mProgressDialog.show();
					String key = "YOUR_SIGN_KEY";
					Long time = System.currentTimeMillis() / 1000;
					String sign = MD5.MD5(key + time);
					// Same signing scheme as the list request; only the bare file name is sent,
					// not the full path.
					OkHttpUtils.get().url(mUrl).addParams("action", "DelAimFile").addParams("time", String.valueOf(time))
							.addParams("sign", sign).addParams("deviceName", mDeviceId).addParams("fileName", fileName).build()
							.execute(new StringCallback() {

								@Override
								public void onResponse(String response, int id) {
									mProgressDialog.dismiss();
									Log.i("删除录音文件结果>>>", response);
									try {
										JSONObject jsonObject = new JSONObject(response);
										int ret = jsonObject.getInt("statusCode");
										Log.i("获得状态吗>>", ret + ">>>" + jsonObject.getString("statusMsg"));
										if (ret == 0) {
											// Removed by object rather than by index, so the
											// captured position going stale does not matter.
											mDeviceInfos.remove(recordFileInfo);
											mAdapter.notifyDataSetChanged();
											Toast.makeText(RecordFilesActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
										} else {
											Toast.makeText(RecordFilesActivity.this, jsonObject.getString("statusMsg"), Toast.LENGTH_SHORT).show();
										}
									} catch (JSONException e) {
										// The dialog is already closed and the list is left
										// unchanged.
										e.printStackTrace();
									}
								}

								@Override
								public void onError(Call call, Exception exception, int id) {
									mProgressDialog.dismiss();
									Toast.makeText(RecordFilesActivity.this, "删除失败，请检查网络", Toast.LENGTH_SHORT).show();
								}
							});
				}
			});
			return convertView;
		}

		class ViewHolder {
			TextView mFileName;
			RelativeLayout mFileDelete;
			ImageView mOperaIcon;
		}

	}

	@Override
	protected void onDestroy() {
		// Stops playback if running, then releases and clears the player.
		if (mPlayer != null) {
			if (mPlayer.isPlaying())
				mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

}
