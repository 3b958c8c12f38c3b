package album.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaravik.camera.R;
import com.quaravik.camera.data.FileInfo;

import album.adapter.base.BaseListAdapter;
import album.adapter.base.ViewHolder;

import java.util.List;

/**
 * Grid of private files. displayMode is 0 for images and 1 for videos and audio. Any other value
 * loads no image and changes neither label.
 */
public class PrivacyPicAdapter extends BaseListAdapter<FileInfo> {

	private int displayMode = 0;// 0: images, 1: videos and audio

	private boolean selectMode;

	public PrivacyPicAdapter(Context context, List<FileInfo> adapterList, int displayMode) {
		super(context, adapterList);

		this.displayMode = displayMode;
	}

	@Override
	public View getItemView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (convertView == null) {
			v = inflater.inflate(R.layout.griditem_privacy_pic_detail, null);
		}

		ImageView ivPic = ViewHolder.get(v, R.id.iv_pic);
		ImageView ivPicMask = ViewHolder.get(v, R.id.iv_pic_mask);
		TextView tvAudioName = ViewHolder.get(v, R.id.tv_audio_name);
		
		TextView tvVideoSec = ViewHolder.get(v, R.id.tv_video_sec);
		ImageView ivSelect = ViewHolder.get(v, R.id.iv_select);

		FileInfo info = getList().get(position);

		if (displayMode == 0) {
			// img
			com.bumptech.glide.BitmapTypeRequest<String> b = com.bumptech.glide.Glide.with(context).load(info.getFileNameNew()).asBitmap();
			b.centerCrop();
			b.dontAnimate();
			b.placeholder(R.drawable.ico_empty);
			b.into(ivPic);
			tvVideoSec.setVisibility(View.GONE);
			tvAudioName.setVisibility(View.GONE);
		} else if (displayMode == 1) {
			
			// Type 0 gets a thumbnail from getPicNew. Every other type is shown as audio with a
			// fixed background and its name.
			if(info.getType() == 0){
				com.bumptech.glide.BitmapTypeRequest<String> b = com.bumptech.glide.Glide.with(context).load(info.getPicNew()).asBitmap();
				b.centerCrop();
				b.dontAnimate();
				b.placeholder(R.drawable.ico_empty);
				b.into(ivPic);
				
				tvAudioName.setVisibility(View.GONE);
			}
			else{
				com.bumptech.glide.BitmapTypeRequest<Integer> b = com.bumptech.glide.Glide.with(context).load(R.drawable.sound_bg1).asBitmap();
				b.centerCrop();
				b.dontAnimate();
				b.placeholder(R.drawable.ico_empty);
				b.into(ivPic);
				
				tvAudioName.setVisibility(View.VISIBLE);
				// Removes every ".mp3" in the name, so "song.mp3" shows as "song".
				tvAudioName.setText(info.getLocalName().replace(".mp3", ""));
			}
			
			// Duration is shown for video and audio alike.
			tvVideoSec.setVisibility(View.VISIBLE);
			tvVideoSec.setText(info.getFileSec());
		}

		// Outside select mode, both the check mark and the mask are hidden. Inside it, only
		// selected items get the mask.
		if (selectMode) {
			ivSelect.setVisibility(View.VISIBLE);
			if (info.isSelect()) {
				ivSelect.setImageResource(R.drawable.ico_get);
				ivPicMask.setVisibility(View.VISIBLE);
			} else {
				ivSelect.setImageResource(R.drawable.ico_unget);
				ivPicMask.setVisibility(View.GONE);
			}
		} else {
			ivSelect.setVisibility(View.GONE);
			ivPicMask.setVisibility(View.GONE);
		}
		
        return v;  
	}

	/**
	 * Redraws every visible cell so the check marks appear or disappear together.
	 */
	public void setSelectMode(boolean selectMode) {
		this.selectMode = selectMode;
		notifyDataSetChanged();
	}
}
