/*
 * List adapter over a caller-owned list of bound devices; each row shows the device's nickname and
 * id. One external listener receives both the image click, tagged with the row's DeviceInfo, and
 * the unbind click. The list is held by reference, so changes to it show after the adapter is
 * notified.
 */
package com.dalrora.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrora.R;
import com.dalrora.RmApplication;
import com.dalrora.entity.DeviceInfo;

import java.util.ArrayList;

/**
 * 设备列表：昵称和设备号；点图片切换设备，当前设备显示解绑按钮
 */
public class DevAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<DeviceInfo> infos;
	private View.OnClickListener onCheckListener;

	public DevAdapter(Context context, ArrayList<DeviceInfo> infos) {
		this.context = context;
		this.infos = infos;
	}

	/** 图片 iv_robot_item（tag 为其 DeviceInfo）和解绑按钮 btn_unbind 的点击都交给它 */
	public void setOnCheckListener(View.OnClickListener listener) {
		onCheckListener = listener;
	}

	@Override
	public int getCount() {
		return infos.size();
	}

	@Override
	public Object getItem(int position) {
		return infos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Rows are reused when convertView is given. Every text, tag, listener and visibility
			// below is therefore set on each call; otherwise a recycled row would keep another
			// device's state.
			convertView = View.inflate(context, R.layout.item_device, null);
		}
		DeviceInfo info = infos.get(position);
		((TextView) convertView.findViewById(R.id.tv_device_nickname)).setText(info.getNickName());
		((TextView) convertView.findViewById(R.id.tv_device_id)).setText(info.getDeviceId());
		ImageView image = (ImageView) convertView.findViewById(R.id.iv_robot_item);
		image.setTag(info);
		image.setOnClickListener(onCheckListener);
		// 解绑针对当前连接的设备，只在它上面显示
		Button unbind = (Button) convertView.findViewById(R.id.btn_unbind);
		// Stored device ids carry the fixed prefix while list items do not, so the prefix is added
		// before comparing. With no bound device the stored value is null and no row shows the
		// button.
		boolean current = ("VTR9200" + info.getDeviceId()).equals(RmApplication.getInstance().getDeviceId_2());
		unbind.setVisibility(current ? View.VISIBLE : View.GONE);
		unbind.setOnClickListener(onCheckListener);
		return convertView;
	}
}
