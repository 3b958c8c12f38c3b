package album.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaravik.camera.R;
import com.quaravik.camera.data.VipBuyInfo;

import album.adapter.base.BaseListAdapter;
import album.adapter.base.ViewHolder;

import java.util.List;

/**
 * Purchase options. At most one row is highlighted as selected.
 */
public class VipCenterAdapter extends BaseListAdapter<VipBuyInfo> {
	
	/**
	 * -1 means no row is selected. Any position not in the list has the same effect.
	 */
	private int selectedPosition = -1;
	
	public VipCenterAdapter(Context context, List<VipBuyInfo> adapterList) {
		super(context, adapterList);
	}

	@Override
	public View getItemView(int position, View convertView, ViewGroup parent) {
		
		View v = convertView;
		if (convertView == null) {
			v = inflater.inflate(R.layout.listitem_vip_center, null);
		}

		LinearLayout llVipPanel = ViewHolder.get(v, R.id.ll_vip_panel);
		TextView tvVipVision = ViewHolder.get(v, R.id.tv_vip_vision);
		TextView tvVipSummary = ViewHolder.get(v, R.id.tv_vip_summary);
		TextView tvVipTitle = ViewHolder.get(v, R.id.tv_vip_title);
		TextView tvVipSale = ViewHolder.get(v, R.id.tv_vip_sale);
		TextView tvVipPrice = ViewHolder.get(v, R.id.tv_vip_price);
		
		VipBuyInfo info = getList().get(position);

		// The selected row gets a fixed checked background and fixed text colors. The others use
		// selector drawables and color lists, so they still react to presses.
		if(selectedPosition == position){
			llVipPanel.setBackgroundResource(R.drawable.ico_vip_checked);
			tvVipVision.setTextColor(context.getResources().getColor(R.color.vip_press_color));
			tvVipTitle.setTextColor(context.getResources().getColor(R.color.vip_press_color));
			tvVipPrice.setTextColor(context.getResources().getColor(R.color.vip_press_color));
		}
		else{
			llVipPanel.setBackgroundResource(R.drawable.btn_vip_selector);
			
			// Both branches set all three colors, so a row that loses selection drops the
			// highlight when rebound.
			tvVipVision.setTextColor(context.getResources().getColorStateList(R.color.text_vip_gray_selector));
			tvVipTitle.setTextColor(context.getResources().getColorStateList(R.color.text_vip_main_selector));
			tvVipPrice.setTextColor(context.getResources().getColorStateList(R.color.text_vip_main_selector));
		}
		
		tvVipTitle.setText(info.getVipTitle());
		tvVipSale.setText(info.getVipSale());
		tvVipPrice.setText(info.getVipPrice());
		
		// Empty vision and summary are hidden rather than left blank, so they take no space.
		if(!TextUtils.isEmpty(info.getVipVision())){
			tvVipVision.setVisibility(View.VISIBLE);
			tvVipVision.setText(info.getVipVision());
		}
		else{
			tvVipVision.setVisibility(View.GONE);
		}
		
		if(!TextUtils.isEmpty(info.getVipSummary())){
			tvVipSummary.setVisibility(View.VISIBLE);
			tvVipSummary.setText(info.getVipSummary());
		}
		else{
			tvVipSummary.setVisibility(View.GONE);
		}
		
		return v;
	}

	/**
	 * Every visible row is rebound, which also clears the highlight on the row selected before.
	 */
	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
		
		notifyDataSetChanged();
	}
}
