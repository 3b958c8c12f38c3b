package album.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaravik.camera.R;
import com.quaravik.camera.data.FolderInfo;

import album.adapter.base.BaseListAdapter;
import album.adapter.base.ViewHolder;

import java.util.List;

public class PrivacyFolderAdapter extends BaseListAdapter<FolderInfo> {

	public PrivacyFolderAdapter(Context context, List<FolderInfo> adapterList) {
		super(context, adapterList);
	}

	@Override
	public View getItemView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (convertView == null) {
			v = inflater.inflate(R.layout.listitem_privacy_folder, null);
		}

		ImageView ivFolder = ViewHolder.get(v, R.id.iv_folder);
		TextView tvFolderName = ViewHolder.get(v, R.id.tv_foldername);
		TextView tvFolderCount = ViewHolder.get(v, R.id.tv_foldercount);
		ImageView ivTopline = ViewHolder.get(v, R.id.top_line);
		ImageView ivBottomLine = ViewHolder.get(v, R.id.bottom_line);
		ImageView ivBottomLinegap = ViewHolder.get(v, R.id.bottom_line_gap);
		
		FolderInfo info = getList().get(position);

		// Folder cover image, with the folder's default drawable passed in.
		com.bumptech.glide.BitmapTypeRequest<String> b = com.bumptech.glide.Glide.with(context).load(info.getPicNew()).asBitmap();
		b.centerCrop();
		b.dontAnimate();
		b.placeholder(R.drawable.ico_default_folder);
		b.into(ivFolder);
		
		tvFolderName.setText(info.getFolderName());
		// Prefixing "" turns the count into text. TextView.setText(int) would treat the number as
		// a string resource id.
		tvFolderCount.setText("" + info.getCount());
		
		// Divider rules: a single row gets both top and bottom lines. The first of several gets
		// the top line and a gap. Middle rows get only the gap. The last row gets the full bottom
		// line.
		if(position == 0 && getCount() == 1){
			ivTopline.setVisibility(View.VISIBLE);
			ivBottomLine.setVisibility(View.VISIBLE);
			ivBottomLinegap.setVisibility(View.GONE);
		}
		else if(position == 0 && getCount() > 1){
			ivTopline.setVisibility(View.VISIBLE);
			ivBottomLine.setVisibility(View.GONE);
			ivBottomLinegap.setVisibility(View.VISIBLE);
		}
		else{
			ivTopline.setVisibility(View.GONE);
			if(position == getCount() - 1){
				ivBottomLine.setVisibility(View.VISIBLE);
				ivBottomLinegap.setVisibility(View.GONE);
			}
			else{
				ivBottomLine.setVisibility(View.GONE);
				ivBottomLinegap.setVisibility(View.VISIBLE);
			}
		}

		return v;
	}
}
