package album.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quaravik.camera.R;
import com.quaravik.camera.data.CaptureInfoDB;

import album.adapter.base.BaseListAdapter;
import album.adapter.base.ViewHolder;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * One row per intrusion capture: the photo, its name and time, and a delete button (iv_del).
 */
public class CaptureRecordAdapter extends BaseListAdapter<CaptureInfoDB> {

	/**
	 * Formats the capture time, epoch milliseconds, in the device's time zone. The instance is
	 * shared by all rows, which a SimpleDateFormat allows only on a single thread, here the UI
	 * thread.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public CaptureRecordAdapter(Context context, List<CaptureInfoDB> adapterList) {
		super(context, adapterList);
	}

	@Override
	public View getItemView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// A recycled row keeps its child views cached in its tag by ViewHolder, so only new rows
		// are inflated.
		if (convertView == null) {
			v = inflater.inflate(R.layout.listitem_capture_record, null);
		}
		ImageView ivPic = ViewHolder.get(v, R.id.iv_pic);
		TextView tvName = ViewHolder.get(v, R.id.tv_name);
		TextView tvTime = ViewHolder.get(v, R.id.tv_time);

		CaptureInfoDB item = getList().get(position);
		// Glide cancels the earlier load on a recycled ImageView, so a reused row never shows the
		// previous row's photo.
		Glide.with(context).load(item.getPath()).centerCrop().placeholder(R.drawable.ico_empty).into(ivPic);
		tvName.setText(item.getName());
		tvTime.setText(sdf.format(item.getTime()));
		return v;
	}
}
