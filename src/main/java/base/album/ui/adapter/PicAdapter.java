package base.album.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quaravik.camera.R;
import com.quaravik.camera.data.PicInfo;
import com.quaravik.camera.util.CommonUtils;

import album.adapter.base.BaseListAdapter;
import album.adapter.base.ViewHolder;

import java.util.List;

/**
 * Grid of the phone album's pictures (picType 0) or videos (picType 1, with duration), each with
 * a check mark that follows PicInfo.isSelect.
 */
public class PicAdapter extends BaseListAdapter<PicInfo> {

	/**
	 * Any value other than 1 is shown as a picture.
	 */
	private int picType;

	public PicAdapter(Context context, List<PicInfo> adapterList, int picType) {
		super(context, adapterList);
		this.picType = picType;
	}

	@Override
	public View getItemView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (convertView == null) {
			v = inflater.inflate(R.layout.griditem_pic, null);
		}
		ImageView ivPic = ViewHolder.get(v, R.id.iv_pic);
		TextView tvVideoSec = ViewHolder.get(v, R.id.tv_video_sec);
		ImageView ivSelect = ViewHolder.get(v, R.id.iv_select);

		PicInfo info = getList().get(position);
		// Glide also draws a frame of a local video file.
		Glide.with(context).load(info.getLocalPath()).centerCrop().placeholder(R.drawable.ico_empty).into(ivPic);
		if (picType == 1) {
			tvVideoSec.setVisibility(View.VISIBLE);
			// Duration is in milliseconds and is truncated to whole seconds, e.g. 65500 becomes
			// 65.
			tvVideoSec.setText(CommonUtils.formatDuration(info.getDuration() / 1000));
		} else {
			// Hidden explicitly because a recycled cell may come from a video grid row.
			tvVideoSec.setVisibility(View.GONE);
		}
		ivSelect.setImageResource(info.isSelect() ? R.drawable.ico_checked : R.drawable.ico_unchecked);
		return v;
	}
}
