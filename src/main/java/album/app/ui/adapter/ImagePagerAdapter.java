package album.app.ui.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.quaravik.camera.R;

/**
 * One full-screen page per image. Entries are local paths (files are decrypted when downloaded)
 * or URLs; Glide loads both.
 */
public class ImagePagerAdapter extends PagerAdapter {

	private String[] images;
	private Context context;

	public ImagePagerAdapter(String[] images, Context context) {
		this.images = images;
		this.context = context;
	}

	@Override
	public int getCount() {
		// A null array pages as empty.
		return images == null ? 0 : images.length;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// No placeholder is set, so the page stays blank until the image loads; on failure it
		// shows ico_empty.
		Glide.with(context).load(images[position]).error(R.drawable.ico_empty).into(imageView);
		container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The page object is the ImageView itself, so identity decides the match and destroyItem
		// removes it directly.
		return view == object;
	}
}
