package album.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaravik.camera.R;
import com.quaravik.camera.data.MsgBoardInfo;
import com.quaravik.camera.util.CommonUtils;

import album.adapter.base.BaseListAdapter;
import album.adapter.base.ViewHolder;

import java.util.List;

/**
 * One row per message board post, with an optional reply underneath.
 */
public class MsgBoardAdapter extends BaseListAdapter<MsgBoardInfo> {

	public MsgBoardAdapter(Context context, List<MsgBoardInfo> adapterList) {
		super(context, adapterList);
	}

	@Override
	public View getItemView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (convertView == null) {
			v = inflater.inflate(R.layout.listitem_msgboard, null);
		}

		TextView tvMsgContent = ViewHolder.get(v, R.id.tv_msgcontent);
		TextView tvReplyContent = ViewHolder.get(v, R.id.tv_replycontent);
		
		TextView tvPostTime = ViewHolder.get(v, R.id.tv_post_time);
		TextView tvClientName = ViewHolder.get(v, R.id.tv_clientname);
		
		MsgBoardInfo item = getList().get(position);

		tvMsgContent.setText(item.getContent());
		tvPostTime.setText(item.getPostTime());
		
		int iColorVal = 0;
		// 颜色值变化
		if (!TextUtils.isEmpty(item.getReplyColor())) {
			iColorVal = CommonUtils.parseColor(item.getReplyColor());
			tvReplyContent.setTextColor(iColorVal);
		} else {
			tvReplyContent.setTextColor(v.getResources().getColor(R.color.text_color_blue));
		}
		// With no reply, the text is cleared and the line hidden, so a recycled row shows no stale
		// reply.
		if(!TextUtils.isEmpty(item.getReplyContent())){
			tvReplyContent.setText(item.getReplyContent());
			tvReplyContent.setVisibility(View.VISIBLE);
		}
		else{
			tvReplyContent.setText("");
			tvReplyContent.setVisibility(View.GONE);
		}
		return v;
	}
}
