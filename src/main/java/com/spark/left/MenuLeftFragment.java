/*
 * Builds the side menu once: it inflates a layout, fills a ListView with four title/icon rows
 * through MenuLeftBaseAdapter, and dispatches taps by row position. Rows 0 and 3 finish the host
 * activity. Row 3 first blanks the saved password in the "spark" preferences. Rows 1 and 2 start
 * WebConnectActivity and AboutUsActivity. A separate listener on the settings row starts
 * SysSetActivity.
 */
package com.spark.left;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.spark.main.AboutUsActivity;
import com.spark.main.SysSetActivity;
import com.spark.main.WebConnectActivity;
import com.spark.smarthome.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 个人Fragment
 */
public class MenuLeftFragment extends Fragment {
	public static final String TAG = "MenuLeftFragment";
	private View mView;
	// 左侧菜单列表显示控件
	private ListView listView;
	// 左侧菜单列表项集合
	private List<Map<String, Object>> listItems;
	private MenuLeftBaseAdapter MenuLeftBaseAdapter;
    private RelativeLayout setrel;
	// 左侧菜单名称数组及列表项图片
    private String Listname[] = new String[] { "个人登录","立即购买",
    		    "关于我们", "退出登录" };
	/**
	 * Must have at least as many entries as Listname, because getListItems reads both arrays with
	 * the same index.
	 */
	private Integer imgeIDs[] = new Integer[] { R.drawable.icon_zhanghu,R.drawable.icon_goumai,
			R.drawable.icon_guanyuwomen, R.drawable.icon_guanji };
    /**
     * Assigned only in the logout branch of the item listener.
     */
    SharedPreferences pres; 
	SharedPreferences.Editor editor; 
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(TAG, "MenuLeftFragment-->OnCreateView");
		// The view is built once and kept in mView; later calls return the same view, so
		// listeners and adapter are attached only once.
		if (mView == null) {
			initView(inflater, container);
		}
		return mView;
	}


	/**
	 * 左侧列表项名称和图片组装
	 * 
	 * @return
	 */
	private List<Map<String, Object>> getListItems() {
		List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
		// Row i pairs Listname[i] with imgeIDs[i] under the keys "title" and "image"; for i = 2
		// the row holds the third name and the third icon.
		for (int i = 0; i < Listname.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("image", imgeIDs[i]);
			map.put("title", Listname[i]);
			listItems.add(map);
		}
		return listItems;
	}
	/**
	 * 视图初始化
	 */
	private void initView(LayoutInflater inflater, ViewGroup container) {
		// attachToRoot is false because the fragment returns the view and the framework adds it to
		// the container; container still supplies layout params.
		mView = inflater.inflate(R.layout.left_menu, container, false);
		setrel = (RelativeLayout) mView.findViewById(R.id.setrel);
		listView = (ListView) mView.findViewById(R.id.id_listview_categories);

		listItems = getListItems();
		MenuLeftBaseAdapter = new MenuLeftBaseAdapter(getActivity(), listItems);
		listView.setAdapter(MenuLeftBaseAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.i(TAG, "MenuLeftFragment-->Press-->" + position);
				// Case numbers follow the order of Listname, so reordering that array needs the
				// cases reordered to match.
				switch (position) {

				// Closes the host without touching stored credentials, unlike case 3.
				case 0:
					getActivity().finish();
					 break;
				case 1:
				    startActivity(new Intent(getActivity(),WebConnectActivity.class));
				    break;
				// 关于我们
				case 2:
					startActivity(new Intent(getActivity(),AboutUsActivity.class));
					break;
				// 退出登录：清除保存的密码
				case 3:
					// commit writes synchronously, so the blanked password is stored before finish
					// runs.
					pres = getActivity().getSharedPreferences("spark", Context.MODE_PRIVATE);
					editor = pres.edit();
					editor.putString("login.pass", "");
					editor.commit();
					getActivity().finish();
					break;
				default:
					break;
				}
			}
		});
		
		// 设置个人设置监听
		setrel.setOnClickListener(listener);
	}
	// 监听事件
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The field initializer creates this listener before initView runs. Only R.id.setrel
			// is registered with it.
			switch (v.getId()) {
			case R.id.setrel:
				Log.i(TAG, "按下设置");
				startActivity(new Intent(getActivity(), SysSetActivity.class));
				break;
			default:
				break;
			}
		}
	};
	@Override
	public void onStop() {
		// super.onStop must still be called; this override adds only a log line.
		super.onStop();
		Log.i(TAG, "onStop");
	}
}
