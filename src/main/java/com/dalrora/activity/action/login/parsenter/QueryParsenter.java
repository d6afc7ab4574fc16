/*
 * Presenter that asks the model for the devices bound to the view's username. It routes the answer
 * to one view callback by list size, or to a toast on failure.
 */
package com.dalrora.activity.action.login.parsenter;

import com.dalrora.activity.action.login.model.QueryListener;
import com.dalrora.activity.action.login.model.QueryModel;
import com.dalrora.activity.action.login.model.QueryModelImpl;
import com.dalrora.activity.action.login.view.QueryView;
import com.dalrora.entity.DeviceInfo;

import java.util.ArrayList;

/**
 * 查询用户绑定的设备，按数量交给界面
 */
public class QueryParsenter {
	private QueryView view;
	private QueryModel model = new QueryModelImpl();

	public QueryParsenter(QueryView view) {
		this.view = view;
	}

	/** 无设备 → queryNull，一台 → queryOne，多台 → queryMore，失败 → 提示 */
	public void queryMembers() {
		model.queryInfo(view.getUsername(), new QueryListener() {

			@Override
			public void querySuccess(ArrayList<DeviceInfo> infos) {
				// A success with an empty list is handled exactly like the model's own queryNull,
				// so both reach the same view callback.
				if (infos.size() == 0) {
					view.queryNull();
				} else if (infos.size() == 1) {
					// Only this branch hands the list to the view; queryMore passes the view no
					// devices.
					view.queryOne(infos);
				} else {
					view.queryMore();
				}
			}

			@Override
			public void queryFail() {
				view.showToast("查询设备失败,请检查网络");
			}

			@Override
			public void queryNull() {
				view.queryNull();
			}
		});
	}
}
