package album.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaravik.camera.R;
import com.quaravik.camera.data.NoteInfo;

import album.adapter.base.BaseListAdapter;
import album.adapter.base.ViewHolder;

import java.util.List;

/**
 * Rows show the note's title, not its full content, plus its post time.
 */
public class NoteAdapter extends BaseListAdapter<NoteInfo> {

	public NoteAdapter(Context context, List<NoteInfo> adapterList) {
		super(context, adapterList);
	}

	@Override
	public View getItemView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (convertView == null) {
			v = inflater.inflate(R.layout.listitem_note, null);
		}

		TextView tvNoteContent = ViewHolder.get(v, R.id.tv_notecontent);
		TextView tvPostTime = ViewHolder.get(v, R.id.tv_post_time);
		TextView tvClientName = ViewHolder.get(v, R.id.tv_clientname);
		
		NoteInfo item = getList().get(position);

		tvNoteContent.setText(item.getTitle());
		tvPostTime.setText(item.getPostTime());

		return v;
	}
}
