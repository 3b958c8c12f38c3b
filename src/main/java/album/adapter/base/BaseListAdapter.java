package album.adapter.base;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter over a caller's list. The list instance is kept, not copied, so callers that hold
 * it see removals; a null list stands for an empty one.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

	protected Context context;
	protected LayoutInflater inflater;
	private List<T> list;
	// child view id -> listener, wired on every getView
	private SparseArray<OnItemChildClickListener> childListeners = new SparseArray<OnItemChildClickListener>();

	public BaseListAdapter(Context context, List<T> list) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		// A null list is replaced by a private empty one; later adds then go to that list, not to
		// any list the caller holds.
		this.list = list != null ? list : new ArrayList<T>();
	}

	public abstract View getItemView(int position, View convertView, ViewGroup parent);

	public List<T> getList() {
		return list;
	}

	public void setList(List<T> list) {
		this.list = list != null ? list : new ArrayList<T>();
		notifyDataSetChanged();
	}

	/**
	 * more must not be null, since addAll throws on null.
	 */
	public void addList(List<T> more) {
		list.addAll(more);
		notifyDataSetChanged();
	}

	/**
	 * position runs from 0 to size for addItem and from 0 to size - 1 for setItem and removeItem;
	 * anything else throws IndexOutOfBoundsException.
	 */
	public void addItem(int position, T item) {
		list.add(position, item);
		notifyDataSetChanged();
	}

	public void setItem(int position, T item) {
		list.set(position, item);
		notifyDataSetChanged();
	}

	public void removeItem(int position) {
		list.remove(position);
		notifyDataSetChanged();
	}

	/** A click on child viewId of any row reports that row's position and item. */
	public void setOnItemChildClickListener(int viewId, OnItemChildClickListener listener) {
		childListeners.put(viewId, listener);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids shift after addItem or removeItem.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final View itemView = getItemView(position, convertView, parent);
		// Listeners are attached again on every bind because a recycled row still holds click
		// handlers for its old position.
		for (int i = 0; i < childListeners.size(); i++) {
			final OnItemChildClickListener listener = childListeners.valueAt(i);
			View child = itemView.findViewById(childListeners.keyAt(i));
			// Rows whose layout lacks this view id are skipped.
			if (child == null)
				continue;
			child.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The item is looked up when the click happens, not when the row was bound.
					listener.onItemChildClick(itemView, v, position, list.get(position));
				}
			});
		}
		return itemView;
	}

	public interface OnItemChildClickListener {
		void onItemChildClick(View itemView, View child, Integer position, Object item);
	}
}
