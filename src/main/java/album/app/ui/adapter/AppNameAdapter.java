package album.app.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaravik.camera.R;
import com.quaravik.camera.data.ChangeAppInfo;

import album.adapter.base.BaseListAdapter;
import album.adapter.base.ViewHolder;

import java.util.List;

/**
 * Launcher entries (icon and name); the selected row is checked.
 */
public class AppNameAdapter extends BaseListAdapter<ChangeAppInfo> {

	/**
	 * -1 means no row is checked. The selection is an index, so it stays on the same index when
	 * the list changes.
	 */
	private int selectedPosition = -1;

	public AppNameAdapter(Context context, List<ChangeAppInfo> adapterList) {
		super(context, adapterList);
	}

	@Override
	public View getItemView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (convertView == null) {
			v = inflater.inflate(R.layout.listitem_appname, null);
		}
		ImageView ivIcon = ViewHolder.get(v, R.id.iv_icon);
		TextView tvName = ViewHolder.get(v, R.id.tv_name);
		ImageView ivSelect = ViewHolder.get(v, R.id.iv_select);

		ChangeAppInfo info = getList().get(position);
		ivIcon.setImageResource(info.getPicResId());
		tvName.setText(info.getName());
		// Both states are set on every bind because a recycled row keeps its previous check image.
		ivSelect.setImageResource(position == selectedPosition ? R.drawable.ico_checked : R.drawable.ico_unchecked);
		return v;
	}

	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
		notifyDataSetChanged();
	}
}
