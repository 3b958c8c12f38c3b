/*
 * Lets the user choose the app's color skin from eight preset rows or one custom-color row, and
 * saves the choice in the "pre_calc" SharedPreferences as "skinType" plus the resolved
 * "skinSelectColor". onCreate loads the saved type and custom color, binds views in findById,
 * marks the current row with updateCheckedIcons and then wires the click handlers. Every selection
 * writes both keys, refreshes the check icons and sets RESULT_OK for the caller without finishing
 * the screen. The custom color is chosen in PickColorActivity under request code 110, and
 * onActivityResult reads the new color back from preferences and may also select the custom skin.
 */
package com.quaravik.camera.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaravik.camera.R;

/**
 * 换肤
 */
public class SkinSelectActivity extends BaseActivityForPrivacy {
	
	/**
	 * Panel holding the custom-skin rows; its visibility follows customPanelVisible when findById
	 * runs.
	 */
	private LinearLayout customPanel;
	private RelativeLayout skin1Layout;
	private RelativeLayout skin2Layout;
	private RelativeLayout skin3Layout;
	private RelativeLayout skin4Layout;
	private RelativeLayout skin5Layout;
	private RelativeLayout skin6Layout;
	private RelativeLayout skin7Layout;
	private RelativeLayout skin8Layout;
	private RelativeLayout customSkinLayout;
	private RelativeLayout pickColorLayout;
	/**
	 * Check marks for the eight preset rows; updateCheckedIcons shows the checked image on exactly
	 * one of these or on customSkinCheckedIcon.
	 */
	private ImageView skin1CheckedIcon;
	private ImageView skin2CheckedIcon;
	private ImageView skin3CheckedIcon;
	private ImageView skin4CheckedIcon;
	private ImageView skin5CheckedIcon;
	private ImageView skin6CheckedIcon;
	private ImageView skin7CheckedIcon;
	private ImageView skin8CheckedIcon;
	private ImageView customSkinCheckedIcon;
	private TextView customSkinText;
	/**
	 * Opened in onCreate before findById, which already queries it, so the assignment order there
	 * matters.
	 */
	private SharedPreferences preferences;
	/**
	 * The saved "skinCustomColor". While none is saved, the custom row opens the picker instead of
	 * selecting the skin.
	 */
	private int customColor = -1;
	/**
	 * Selected skin: 0 to 7 map to preset rows one to eight, 99 marks the custom color, and the
	 * default when nothing is saved is 5, the sixth row.
	 */
	private int skinType;
	/**
	 * Set to true in onCreate before findById reads it, so the custom panel is shown.
	 */
	private boolean customPanelVisible;
	/**
	 * Records which row opened the picker: true when the custom row had no saved color yet, so the
	 * result should also select the custom skin; false when the pick-color row only changes the
	 * color.
	 */
	private boolean pickingCustomColor;
	
	/**
	 * Binds the inherited toolbar and every row view, and must run before updateCheckedIcons and
	 * onClickListener, which dereference these fields.
	 */
	private void findById() {
		toolbar_iv_left.setVisibility(View.VISIBLE);
		toolbar_title.setText(R.string.skin);
		customPanel = (LinearLayout) findViewById(R.id.ll_skin_custom_panel);
		skin1Layout = (RelativeLayout) findViewById(R.id.rl_skin1);
		skin2Layout = (RelativeLayout) findViewById(R.id.rl_skin2);
		skin3Layout = (RelativeLayout) findViewById(R.id.rl_skin3);
		skin4Layout = (RelativeLayout) findViewById(R.id.rl_skin4);
		skin5Layout = (RelativeLayout) findViewById(R.id.rl_skin5);
		skin6Layout = (RelativeLayout) findViewById(R.id.rl_skin6);
		skin7Layout = (RelativeLayout) findViewById(R.id.rl_skin7);
		skin8Layout = (RelativeLayout) findViewById(R.id.rl_skin8);
		customSkinLayout = (RelativeLayout) findViewById(R.id.rl_skin_custom);
		pickColorLayout = (RelativeLayout) findViewById(R.id.rl_pick_color);
		skin1CheckedIcon = (ImageView) findViewById(R.id.iv_skin1_checked);
		skin2CheckedIcon = (ImageView) findViewById(R.id.iv_skin2_checked);
		skin3CheckedIcon = (ImageView) findViewById(R.id.iv_skin3_checked);
		skin4CheckedIcon = (ImageView) findViewById(R.id.iv_skin4_checked);
		skin5CheckedIcon = (ImageView) findViewById(R.id.iv_skin5_checked);
		skin6CheckedIcon = (ImageView) findViewById(R.id.iv_skin6_checked);
		skin7CheckedIcon = (ImageView) findViewById(R.id.iv_skin7_checked);
		skin8CheckedIcon = (ImageView) findViewById(R.id.iv_skin8_checked);
		customSkinCheckedIcon = (ImageView) findViewById(R.id.iv_skin_custom_checked);
		customSkinText = (TextView) findViewById(R.id.tv_skin_custom);
		// Paints the custom swatch only once a custom color has been saved; otherwise the layout's
		// own background stays.
		if(preferences.contains("skinCustomColor")){
			GradientDrawable gradientDrawable = (GradientDrawable)getResources().getDrawable(R.drawable.btn_operation_shape3);
			gradientDrawable.setColor(customColor);
			customSkinText.setBackgroundDrawable(gradientDrawable);
		}
		if(customPanelVisible)
			customPanel.setVisibility(View.VISIBLE);
		else
			customPanel.setVisibility(View.GONE);
	}

	/**
	 * Installs every click handler; each preset handler follows the same steps, differing only in
	 * its type number and color resource.
	 */
	private void onClickListener() {
		toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Builds a synthetic back key-down and hands it to onKeyDown, so the toolbar arrow
				// takes the same path as the hardware back key.
				KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
				onKeyDown(KeyEvent.KEYCODE_BACK, event);
			}
		});
		// First row selects type 0 and stores btn_operation_color1 as the resolved color.
		skin1Layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Re-tapping the already selected row returns early, so nothing is rewritten and
				// the result is left as it was.
				if(skinType == 0)
					return ;
				skinType = 0;
				updateCheckedIcons();
				// Each key is written with its own commit, which runs synchronously, so both are
				// stored before the handler returns.
				preferences.edit().putInt("skinType", skinType).commit();
				preferences.edit().putInt("skinSelectColor", getResources().getColor(R.color.btn_operation_color1)).commit();
				// Marks that the skin changed; the activity stays open, so the caller sees this
				// result only when the user leaves.
				setResult(RESULT_OK);
			}
		});
		skin2Layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(skinType == 1)
					return ;
				skinType = 1;
				updateCheckedIcons();
				preferences.edit().putInt("skinType", skinType).commit();
				preferences.edit().putInt("skinSelectColor", getResources().getColor(R.color.btn_operation_color2)).commit();
				setResult(RESULT_OK);
			}
		});
		skin3Layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(skinType == 2)
					return ;
				skinType = 2;
				updateCheckedIcons();
				preferences.edit().putInt("skinType", skinType).commit();
				preferences.edit().putInt("skinSelectColor", getResources().getColor(R.color.btn_operation_color3)).commit();
				setResult(RESULT_OK);
			}
		});
		skin4Layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(skinType == 3)
					return ;
				skinType = 3;
				updateCheckedIcons();
				preferences.edit().putInt("skinType", skinType).commit();
				preferences.edit().putInt("skinSelectColor", getResources().getColor(R.color.btn_operation_color4)).commit();
				setResult(RESULT_OK);
			}
		});
		skin5Layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(skinType == 4)
					return ;
				skinType = 4;
				updateCheckedIcons();
				preferences.edit().putInt("skinType", skinType).commit();
				preferences.edit().putInt("skinSelectColor", getResources().getColor(R.color.btn_operation_color5)).commit();
				setResult(RESULT_OK);
			}
		});
		skin6Layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(skinType == 5)
					return ;
				skinType = 5;
				updateCheckedIcons();
				preferences.edit().putInt("skinType", skinType).commit();
				preferences.edit().putInt("skinSelectColor", getResources().getColor(R.color.btn_operation_color6)).commit();
				setResult(RESULT_OK);
			}
		});
		skin7Layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(skinType == 6)
					return ;
				skinType = 6;
				updateCheckedIcons();
				preferences.edit().putInt("skinType", skinType).commit();
				preferences.edit().putInt("skinSelectColor", getResources().getColor(R.color.btn_operation_color7)).commit();
				setResult(RESULT_OK);
			}
		});
		skin8Layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(skinType == 7)
					return ;
				skinType = 7;
				updateCheckedIcons();
				preferences.edit().putInt("skinType", skinType).commit();
				preferences.edit().putInt("skinSelectColor", getResources().getColor(R.color.btn_operation_color8)).commit();
				setResult(RESULT_OK);
			}
		});
		// The custom row uses type 99 and the saved customColor instead of a color resource.
		customSkinLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(skinType == 99)
					return ;
				
				// With no saved custom color there is nothing to apply yet, so the picker opens
				// first and onActivityResult completes the selection because pickingCustomColor is
				// true.
				if (!preferences.contains("skinCustomColor")) {
					pickingCustomColor=true;
					Intent intent = new Intent(mContext, PickColorActivity.class);
					startActivityForResult(intent, 110);
				} else {
					// A custom color was saved earlier, so it is selected at once, just like a
					// preset row.
					skinType = 99;
					updateCheckedIcons();
					preferences.edit().putInt("skinType", skinType).commit();
					preferences.edit().putInt("skinSelectColor", customColor).commit();
					setResult(RESULT_OK);
				}
			}
		});
		// Opens the picker only to change the custom color; the custom skin is selected afterwards
		// only when it is already the current one.
		pickColorLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pickingCustomColor = false;
				Intent intent = new Intent(mContext, PickColorActivity.class);
				startActivityForResult(intent, 110);
			}
		});
	}

	/**
	 * Handles the picker's return; cancelled results and other request codes leave all state
	 * untouched.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && requestCode == 110) {
			// The new color is read back from preferences rather than from the returned Intent,
			// and falls back to -1 when the key is missing.
			customColor = preferences.getInt("skinCustomColor", -1);
			if(preferences.contains("skinCustomColor")){
				GradientDrawable gradientDrawable = (GradientDrawable)getResources().getDrawable(R.drawable.btn_operation_shape1);
				gradientDrawable.setColor(customColor);
				customSkinText.setBackgroundDrawable(gradientDrawable);
			}
			// Selects the custom skin when the custom row opened the picker, or when the custom
			// skin was already active, so that "skinSelectColor" takes the new color. Example:
			// skinType 3 with the pick-color row only recolors the swatch and leaves row four
			// checked.
			if(pickingCustomColor || skinType == 99){
				skinType = 99;
				updateCheckedIcons();
				preferences.edit().putInt("skinType", skinType).commit();
				preferences.edit().putInt("skinSelectColor", customColor).commit();
				// Passes the picker's Intent on to this screen's caller along with RESULT_OK.
				setResult(RESULT_OK, data);
			}
		}
	}
	
	/**
	 * Order matters: preferences must exist before the saved values and findById read them, and
	 * views must be bound before icons are updated or listeners set.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_skin_select);
		preferences = getSharedPreferences("pre_calc", Context.MODE_PRIVATE);
		customPanelVisible = true;
		// A fresh install with no saved "skinType" gets 5, so the sixth row starts checked.
		skinType = preferences.getInt("skinType", 5);
		customColor = preferences.getInt("skinCustomColor", -1);
		findById();
		updateCheckedIcons();
		onClickListener();
	}
	
	/**
	 * Shows the checked image on the one row that matches skinType and the unchecked image on the
	 * other eight. A value other than 0 to 7 or 99 matches no branch and leaves every icon as it
	 * was.
	 */
	private void updateCheckedIcons(){
		if(skinType == 0){
			skin1CheckedIcon.setImageResource(R.drawable.ico_checked);
			skin2CheckedIcon.setImageResource(R.drawable.ico_unchecked);
			skin3CheckedIcon.setImageResource(R.drawable.ico_unchecked);
			skin4CheckedIcon.setImageResource(R.drawable.ico_unchecked);
			skin5CheckedIcon.setImageResource(R.drawable.ico_unchecked);
			skin6CheckedIcon.setImageResource(R.drawable.ico_unchecked);
			skin7CheckedIcon.setImageResource(R.drawable.ico_unchecked);
			skin8CheckedIcon.setImageResource(R.drawable.ico_unchecked);
			customSkinCheckedIcon.setImageResource(R.drawable.ico_unchecked);
		}else if(skinType == 1){
			skin1CheckedIcon.setImageResource(R.drawable.ico_unchecked);
			skin2CheckedIcon.setImageResource(R.drawable.ico_checked);
			skin3CheckedIcon.setImageResource(R.drawable.ico_unchecked);
			skin4CheckedIcon.setImageResource(R.drawable.ico_unchecked);
			skin5CheckedIcon.setImageResource(R.drawable.ico_unchecked);
			skin6CheckedIcon.setImageResource(R.drawable.ico_unchecked);
			skin7CheckedIcon.setImageResource(R.drawable.ico_unchecked);
			skin8CheckedIcon.setImageResource(R.drawable.ico_unchecked);
			customSkinCheckedIcon.setImageResource(R.drawable.ico_unchecked);
		}else if(skinType == 2){
			skin1CheckedIcon.setImageResource(R.drawable.ico_unchecked);
			skin2CheckedIcon.setImageResource(R.drawable.ico_unchecked);
			skin3CheckedIcon.setImageResource(R.drawable.ico_checked);
			skin4CheckedIcon.setImageResource(R.drawable.ico_unchecked);
			skin5CheckedIcon.setImageResource(R.drawable.ico_unchecked);
			skin6CheckedIcon.setImageResource(R.drawable.ico_unchecked);
			skin7CheckedIcon.setImageResource(R.drawable.ico_unchecked);
			skin8CheckedIcon.setImageResource(R.drawable.ico_unchecked);
			customSkinCheckedIcon.setImageResource(R.drawable.ico_unchecked);
		}else if(skinType == 3){
			skin1CheckedIcon.setImageResource(R.drawable.ico_unchecked);
			skin2CheckedIcon.setImageResource(R.drawable.ico_unchecked);
			skin3CheckedIcon.setImageResource(R.drawable.ico_unchecked);
			skin4CheckedIcon.setImageResource(R.drawable.ico_checked);
			skin5CheckedIcon.setImageResource(R.drawable.ico_unchecked);
			skin6CheckedIcon.setImageResource(R.drawable.ico_unchecked);
			skin7CheckedIcon.setImageResource(R.drawable.ico_unchecked);
			skin8CheckedIcon.setImageResource(R.drawable.ico_unchecked);
			customSkinCheckedIcon.setImageResource(R.drawable.ico_unchecked);
		}else if(skinType == 4){
			skin1CheckedIcon.setImageResource(R.drawable.ico_unchecked);
			skin2CheckedIcon.setImageResource(R.drawable.ico_unchecked);
			skin3CheckedIcon.setImageResource(R.drawable.ico_unchecked);
			skin4CheckedIcon.setImageResource(R.drawable.ico_unchecked);
			skin5CheckedIcon.setImageResource(R.drawable.ico_checked);
			skin6CheckedIcon.setImageResource(R.drawable.ico_unchecked);
			skin7CheckedIcon.setImageResource(R.drawable.ico_unchecked);
			skin8CheckedIcon.setImageResource(R.drawable.ico_unchecked);
			customSkinCheckedIcon.setImageResource(R.drawable.ico_unchecked);
		}else if(skinType == 5){
			skin1CheckedIcon.setImageResource(R.drawable.ico_unchecked);
			skin2CheckedIcon.setImageResource(R.drawable.ico_unchecked);
			skin3CheckedIcon.setImageResource(R.drawable.ico_unchecked);
			skin4CheckedIcon.setImageResource(R.drawable.ico_unchecked);
			skin5CheckedIcon.setImageResource(R.drawable.ico_unchecked);
			skin6CheckedIcon.setImageResource(R.drawable.ico_checked);
			skin7CheckedIcon.setImageResource(R.drawable.ico_unchecked);
			skin8CheckedIcon.setImageResource(R.drawable.ico_unchecked);
			customSkinCheckedIcon.setImageResource(R.drawable.ico_unchecked);
		}else if(skinType == 6){
			skin1CheckedIcon.setImageResource(R.drawable.ico_unchecked);
			skin2CheckedIcon.setImageResource(R.drawable.ico_unchecked);
			skin3CheckedIcon.setImageResource(R.drawable.ico_unchecked);
			skin4CheckedIcon.setImageResource(R.drawable.ico_unchecked);
			skin5CheckedIcon.setImageResource(R.drawable.ico_unchecked);
			skin6CheckedIcon.setImageResource(R.drawable.ico_unchecked);
			skin7CheckedIcon.setImageResource(R.drawable.ico_checked);
			skin8CheckedIcon.setImageResource(R.drawable.ico_unchecked);
			customSkinCheckedIcon.setImageResource(R.drawable.ico_unchecked);
		}else if(skinType == 7){
			skin1CheckedIcon.setImageResource(R.drawable.ico_unchecked);
			skin2CheckedIcon.setImageResource(R.drawable.ico_unchecked);
			skin3CheckedIcon.setImageResource(R.drawable.ico_unchecked);
			skin4CheckedIcon.setImageResource(R.drawable.ico_unchecked);
			skin5CheckedIcon.setImageResource(R.drawable.ico_unchecked);
			skin6CheckedIcon.setImageResource(R.drawable.ico_unchecked);
			skin7CheckedIcon.setImageResource(R.drawable.ico_unchecked);
			skin8CheckedIcon.setImageResource(R.drawable.ico_checked);
			customSkinCheckedIcon.setImageResource(R.drawable.ico_unchecked);
		}else if(skinType == 99){
			skin1CheckedIcon.setImageResource(R.drawable.ico_unchecked);
			skin2CheckedIcon.setImageResource(R.drawable.ico_unchecked);
			skin3CheckedIcon.setImageResource(R.drawable.ico_unchecked);
			skin4CheckedIcon.setImageResource(R.drawable.ico_unchecked);
			skin5CheckedIcon.setImageResource(R.drawable.ico_unchecked);
			skin6CheckedIcon.setImageResource(R.drawable.ico_unchecked);
			skin7CheckedIcon.setImageResource(R.drawable.ico_unchecked);
			skin8CheckedIcon.setImageResource(R.drawable.ico_unchecked);
			customSkinCheckedIcon.setImageResource(R.drawable.ico_checked);
		}
	}
}
