package album.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quaravik.camera.R;
import com.quaravik.camera.data.LoadInfoForDB;
import com.quaravik.camera.util.FileUtils;
import com.quaravik.camera.view.RoundProgressBar;

import album.adapter.base.BaseListAdapter;
import album.adapter.base.ViewHolder;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * One row per upload or download task. Rows are recycled, so every bind sets each field again for
 * the current item.
 */
public class LoadListAdapter extends BaseListAdapter<LoadInfoForDB> {

	public LoadListAdapter(Context context, List<LoadInfoForDB> adapterList) {
		super(context, adapterList);
	}

	@Override
	public View getItemView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (convertView == null) {
			v = inflater.inflate(R.layout.listitem_load, null);
		}
		
		ImageView ivPic = ViewHolder.get(v, R.id.iv_pic);
		TextView tvName = ViewHolder.get(v, R.id.tv_name);
		TextView tvSize = ViewHolder.get(v, R.id.tv_size);
		TextView tvSpeed = ViewHolder.get(v, R.id.tv_speed);
		TextView tvTime = ViewHolder.get(v, R.id.tv_time);
		TextView tvVideoSec = ViewHolder.get(v, R.id.tv_video_sec);
		
		FrameLayout flPausePanel = ViewHolder.get(v, R.id.fl_pause_panel);
		ImageView ivPlay = ViewHolder.get(v, R.id.iv_play);
		RoundProgressBar pbProgress = ViewHolder.get(v, R.id.pb_progress);
		
		ImageView ivBottomLineGap = ViewHolder.get(v, R.id.bottom_line_gap);
		
		LoadInfoForDB item = getList().get(position);
		
		// pic type: 0 picture, 1 video, 2 audio
		com.bumptech.glide.BitmapRequestBuilder<?, android.graphics.Bitmap> b = null;
		// Pictures and videos both show a thumbnail. The video preview path is used when present,
		// otherwise the file itself.
		if(item.getPicType() == 0 || item.getPicType() == 1){
			if(!TextUtils.isEmpty(item.getVideoPicPath())){
				b = com.bumptech.glide.Glide.with(context).load(item.getVideoPicPath()).asBitmap();
				b.centerCrop();
				b.dontAnimate();
				b.placeholder(R.drawable.ico_empty);
				b.into(ivPic);
			}
			else{
				b = com.bumptech.glide.Glide.with(context).load(item.getFilePath()).asBitmap();
				b.centerCrop();
				b.dontAnimate();
				b.placeholder(R.drawable.ico_empty);
				b.into(ivPic);
			}
		}
		else if(item.getPicType() == 2){
			b = com.bumptech.glide.Glide.with(context).load(R.drawable.sound_bg2).asBitmap();
			b.centerCrop();
			b.dontAnimate();
			b.placeholder(R.drawable.ico_empty);
			b.into(ivPic);
		}

		// Only videos show a duration.
		if(item.getPicType() == 0){
			tvVideoSec.setVisibility(View.GONE);
		}
		else if(item.getPicType() == 1){
			tvVideoSec.setVisibility(View.VISIBLE);
			tvVideoSec.setText(item.getDurationStr());
		}
		else if(item.getPicType() == 2){
			tvVideoSec.setVisibility(View.GONE);
		}
		
		// Shows minute precision on a 24-hour clock.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		tvTime.setText(sdf.format(item.getCreateTime()));

		tvName.setText(item.getFileName());
		// Reset text, color and bold on every bind. Failed and encrypting rows change them, and a
		// recycled view would otherwise carry them into the next row.
		tvSize.setText("");
		tvSpeed.setText("");
		tvSize.setTextColor(context.getResources().getColor(R.color.text_color_gray));
		tvSize.getPaint().setFakeBoldText(false);
		// load type: 1 upload, 2 download
		if (item.getStatus() == 6) {
			// finished
			flPausePanel.setVisibility(View.GONE);
			
			// Only finished rows show the time. Other states use INVISIBLE, so the row keeps its
			// height.
			tvTime.setVisibility(View.VISIBLE);
			
			if(item.getLoadType() == 1){
				tvSize.setText("\u2191" + FileUtils.formatFileSize(item.getSize()));
			}
			else if(item.getLoadType() == 2){
				tvSize.setText("\u2193" + FileUtils.formatFileSize(item.getSize()));
			}
			
		} 
		else {
			
			flPausePanel.setVisibility(View.VISIBLE);
			
			tvTime.setVisibility(View.INVISIBLE);

			// Progress is in tenths of a percent, 0 to 1000.
			pbProgress.setMax(1000);
			pbProgress.setProgress(item.getProgress());

			if (item.getStatus() == 1) {
				// waiting
				ivPlay.setImageResource(R.drawable.ico_stop);
				if(item.getLoadType() == 1){
					tvSize.setText("\u2191" + context.getResources().getString(R.string.load_waitting));
				}
				else if(item.getLoadType() == 2){
					tvSize.setText("\u2193" + context.getResources().getString(R.string.load_waitting));
				}
			} 
			else if (item.getStatus() == 2) {
				// loading
				ivPlay.setImageResource(R.drawable.ico_stop);
				if(item.getLoadType() == 1){
					// Uploaded amount is progress × size / 1000. For example, 250 and 4,000,000
					// bytes gives 1,000,000 bytes.
					tvSize.setText("\u2191" + FileUtils.formatFileSize(item.getProgress() * item.getSize() / 1000L) + " /" + FileUtils.formatFileSize(item.getSize()));
					if(!TextUtils.isEmpty(item.getUploadSpeed())){
						tvSpeed.setText(item.getUploadSpeed());
					}
				}
				else if(item.getLoadType() == 2){
					// Downloads report bytes received directly instead of deriving them from
					// progress.
					tvSize.setText("\u2193" + FileUtils.formatFileSize(item.getCurrentSize()) + " /" + FileUtils.formatFileSize(item.getSize()));
					if(!TextUtils.isEmpty(item.getUploadSpeed())){
						tvSpeed.setText(item.getUploadSpeed());
					}
				}
				
			} 
			else if (item.getStatus() == 3) {
				// paused
				ivPlay.setImageResource(R.drawable.ico_play);
				if(item.getLoadType() == 1){
					tvSize.setText("\u2191" + context.getResources().getString(R.string.load_pause));
				}
				else if(item.getLoadType() == 2){
					tvSize.setText("\u2193" + context.getResources().getString(R.string.load_pause));
				}
			} 
			else if (item.getStatus() == 4) {
				// failed
				ivPlay.setImageResource(R.drawable.ico_play);
				if(item.getLoadType() == 1){
					tvSize.setText("\u2191" + item.getFailedReason());
				}
				else if(item.getLoadType() == 2){
					tvSize.setText("\u2193" + item.getFailedReason());
				}
				
				tvSize.setTextColor(context.getResources().getColor(R.color.tip_red));
				tvSize.getPaint().setFakeBoldText(true);
			} 
			else if (item.getStatus() == 7) {
				// encrypting
				ivPlay.setImageResource(R.drawable.ico_stop);
				tvSize.setTextColor(context.getResources().getColor(R.color.text_color_blue));
				tvSize.getPaint().setFakeBoldText(true);
				// 100 × 1024 × 1024 = 104,857,600 bytes. From this size up, a different message is
				// shown.
				if(item.getSize() >= 100 * 1024 * 1024){//100M
					// Encrypting always shows the up arrow, whatever the load type.
					tvSize.setText("\u2191" +context.getResources().getString(R.string.load_big_file_encrypt));
				}
				else{
					tvSize.setText("\u2191" +context.getResources().getString(R.string.load_encrypt));
				}
			}
			else if(item.getStatus() == 8) {
				// decrypting
				ivPlay.setImageResource(R.drawable.ico_stop);
				// Decrypting always shows the down arrow, whatever the load type.
				tvSize.setText("\u2193" +context.getResources().getString(R.string.load_decrypt));
			}
		}
		
		// The last row has no gap line under it.
		if(position == getCount() - 1){
			ivBottomLineGap.setVisibility(View.GONE);
		}
		else{
			ivBottomLineGap.setVisibility(View.VISIBLE);
		}
		
		return v;
	}

	/**
	 * Redraws one row in place without notifying the whole list. Positions scrolled off screen are
	 * ignored, and they are bound normally when they scroll back.
	 */
	public void refreshItem(ListView listView, int position) {
		int childIndex = position - listView.getFirstVisiblePosition();
		if (childIndex < 0 || childIndex >= listView.getChildCount()) {
			return;
		}
		// rebind only the visible row of this position
		View itemView = listView.getChildAt(childIndex);
		// Passing the on-screen view as convertView makes the bind reuse it instead of inflating.
		this.getView(position, itemView, listView);
	}
}
