/*
 * Lets the user edit five preset skin colours and pick one as the current skin colour, all kept in
 * the "pre_calc" SharedPreferences. onCreate loads the five slots and the current colour before
 * findById, which needs both to find which slot to mark. Picker changes overwrite only the
 * in-memory colour of the selected slot. The done button and the back key each save just that slot
 * plus skinCustomColor, return RESULT_OK and finish.
 */
package com.quaravik.camera.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaravik.camera.R;
import com.quaravik.camera.view.ColorPickView;

public class PickColorActivity extends BaseActivityForPrivacy{

	private SharedPreferences prefs;
	private ColorPickView colorPicker;
	private TextView[] colorTexts;
	private ImageView[] colorBgViews;
	private String prefKeys[];
	private int colors[];
	private int customColor;
	private int selectedIndex = 0;
	
	private void findById() {
		toolbar_title.setText(R.string.pick_color);
		toolbar_iv_left.setVisibility(View.VISIBLE);
		toolbar_tv_right.setText(R.string.done);
		toolbar_tv_right.setVisibility(View.VISIBLE);
		colorPicker = (ColorPickView) findViewById(R.id.cpv_pick_color);
		colorTexts = new TextView[]{
			(TextView)findViewById(R.id.tv_pick_color1),(TextView)findViewById(R.id.tv_pick_color2),
			(TextView)findViewById(R.id.tv_pick_color3),(TextView)findViewById(R.id.tv_pick_color4),
			(TextView)findViewById(R.id.tv_pick_color5)
		};
		colorBgViews = new ImageView[]{
				(ImageView)findViewById(R.id.iv_pick_color_bg1),(ImageView)findViewById(R.id.iv_pick_color_bg2),
				(ImageView)findViewById(R.id.iv_pick_color_bg3),(ImageView)findViewById(R.id.iv_pick_color_bg4),
				(ImageView)findViewById(R.id.iv_pick_color_bg5),
		};
		// Marks the slot whose colour equals the saved custom colour; for example, a saved colour
		// equal to colors[2] selects the third slot. With no match, the first slot stays selected.
		for(int i=0;i<colors.length;i++){
			if(customColor == colors[i]){
				selectedIndex =   i ;
				break;
			}
		}
		refreshColorViews();
	}

	private void onClickListener() {
		toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds a back key press with repeat count 0 so that onKeyDown takes its
				// save-and-finish path, making the back icon act like the done button.
				KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
				onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
			}
		});
		toolbar_tv_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the selected slot is written, so a colour picked for a slot the user later
				// left is not saved.
				prefs.edit().putInt(prefKeys[selectedIndex], colors[selectedIndex]).commit();
				prefs.edit().putInt("skinCustomColor", colors[selectedIndex]).commit();
				Intent intent = new Intent();
				setResult(RESULT_OK,intent);
				finish();
			}
		});
		for(int i=0;i<colorTexts.length;i++){
			final TextView colorText = colorTexts[i];
			// The tag carries the slot index into the shared click handler. Tapping the slot that
			// is already selected does nothing.
			colorText.setTag(i);
			colorText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int index = (Integer) colorText.getTag();
					if(selectedIndex == index)
						return;
					selectedIndex = index;
					refreshColorViews();
				}
			});
		}
		colorPicker.setOnColorChangedListener(new ColorPickView.OnColorChangedListener() {
			@Override
			public void onColorChanged(int color) {
				// Changes stay in memory until done or back saves them.
				colors[selectedIndex] = color;
				colorTexts[selectedIndex].setBackgroundColor(color);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pickcolor);
		prefKeys = new String[]{
				"skinPickColor1","skinPickColor2","skinPickColor3","skinPickColor4","skinPickColor5"
		};
		prefs = getSharedPreferences("pre_calc", Context.MODE_PRIVATE);
		customColor = prefs.getInt("skinCustomColor", getResources().getColor(R.color.skin_pick_color1));
		colors = new int[]{
				prefs.getInt(prefKeys[0], getResources().getColor(R.color.skin_pick_color1)),
				prefs.getInt(prefKeys[1], getResources().getColor(R.color.skin_pick_color2)),
				prefs.getInt(prefKeys[2], getResources().getColor(R.color.skin_pick_color3)),
				prefs.getInt(prefKeys[3], getResources().getColor(R.color.skin_pick_color4)),
				prefs.getInt(prefKeys[4], getResources().getColor(R.color.skin_pick_color5))
		};
		findById();
		onClickListener();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press event saves; repeats and other keys go to the default
		// handling.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
			prefs.edit().putInt(prefKeys[selectedIndex], colors[selectedIndex]).commit();
			prefs.edit().putInt("skinCustomColor", colors[selectedIndex]).commit();
			setResult(RESULT_OK);
			finish();
			return true;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}

	private void refreshColorViews(){
		for(int i=0;i<colorTexts.length;i++){
			colorTexts[i].setBackgroundColor(colors[i]);
			// The selected slot shows "=" and its background frame. The other slots are cleared
			// and their frames hidden with GONE, so they take no space.
			if(selectedIndex == i){
				colorTexts[i].setText("=");
				colorBgViews[i].setVisibility(View.VISIBLE);
			}else{
				colorTexts[i].setText("");
				colorBgViews[i].setVisibility(View.GONE);
			}
		}
	}
}
