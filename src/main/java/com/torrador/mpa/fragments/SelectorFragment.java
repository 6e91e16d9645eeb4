/*
 * Shows a scrollable list of items from the formula database for the currently selected index, and
 * reports taps, long presses and the "new" entry to a SelectionListener. onResume reads the index
 * from Settings and calls setSelectedIndex, which scrolls to the top when the index changes and
 * then runs applyFilter. applyFilter queries the database, sets the adapter's filtering mode and
 * hands the adapter the new cursor. The adapter lays out the cursor rows, adding a leading "new"
 * row when not filtering, or a single "no matches" row when a filter finds nothing. Click handlers
 * read the row id from the view tags set in ItemHolder.bind.
 */
package com.torrador.mpa.fragments;

import android.app.Activity;
import android.arch.lifecycle.ViewModelProviders;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrador.mpa.R;
import com.torrador.mpa.content.DatabaseViewModel;

import app.formulas.FormulaDatabase;
import app.formulas.Settings;

public class SelectorFragment extends Fragment {
	public interface SelectionListener {
		public void onItemSelected(long id);
		public void onNewItemSelected();
		public void onItemLongPressed(long id);
	}

	private RecyclerView recyclerView;
	private final SelectorAdapter adapter = new SelectorAdapter();
	/**
	 * Id of the last row reported as selected; it starts at 0, so a first long press on id 0 does
	 * not fire onItemSelected.
	 */
	private long selectedId;
	/**
	 * Stays -1 until the first setSelectedIndexAndFilter call, and applyFilter does nothing while
	 * it is -1.
	 */
	private int selectedIndex = -1;
	private SelectionListener listener;

	private final View.OnClickListener itemClickListener = this::onItemClick;

	private FormulaDatabase getDatabase() {
		DatabaseViewModel vm = ViewModelProviders.of(getActivity()).get(DatabaseViewModel.class);
		return vm.getCache().await();
	}

	/**
	 * Makes the pressed row the selection and calls onItemSelected only when its id differs from
	 * selectedId, then always calls onItemLongPressed with that id; the tag is the Long set by
	 * ItemHolder.bind.
	 */
	private void onItemLongClick(View view) {
		final long newId = (Long)view.getTag();
		if (selectedId != newId) {
			selectedId = newId;
			if (listener != null) {
				listener.onItemSelected(selectedId);
			}
		}
		if (listener != null) {
			listener.onItemLongPressed(selectedId);
		}
	}

	private void onItemClick(View view) {
		selectedId = (Long)view.getTag();
		if (listener != null) {
			listener.onItemSelected(selectedId);
		}
	}

	private class SelectorAdapter extends RecyclerView.Adapter<ItemHolder> {
		private Cursor cursor;
		private int idColumn;
		private int nameColumn;
		private boolean filtering;

		/**
		 * Stops managing and closes the old cursor before adopting the new one; the column indexes
		 * are looked up once here and reused by every bind and view-type call.
		 */
		void swapCursor(Cursor c) {
			@SuppressWarnings("deprecation")
			final Activity activity = getActivity();
			if (cursor != null) {
				activity.stopManagingCursor(cursor);
				cursor.close();
			}
			cursor = c;
			activity.startManagingCursor(cursor);
			idColumn = cursor.getColumnIndexOrThrow("_id");
			nameColumn = cursor.getColumnIndexOrThrow("name");

			notifyDataSetChanged();
		}

		void setFiltering(boolean filtering) {
			this.filtering = filtering;
		}

		/**
		 * Position 0 is the "new" row, so cursor row i - 1 backs position i; for example, position
		 * 3 reads cursor row 2.
		 */
		private void bindCursorItem(ItemHolder holder, int i) {
			if (i == 0) {
				return; // new item
			}
			cursor.moveToPosition(i - 1);
			holder.bind(cursor.getLong(idColumn), cursor.getString(nameColumn));
		}

		private void bindFilteredItem(ItemHolder holder, int i) {
			if (cursor == null || cursor.getCount() == 0) {
				return;
			}
			cursor.moveToPosition(i);
			holder.bind(cursor.getLong(idColumn), cursor.getString(nameColumn));
		}

		/**
		 * View types are layout resource ids, which onCreateViewHolder inflates directly.
		 */
		private int viewTypeForCursor(int i) {
			if (i == 0) {
				return R.layout.list_new_item;
			}

			cursor.moveToPosition(i - 1);
			final boolean isUser = FormulaDatabase.isUserItem(cursor.getLong(idColumn));
			return isUser ? R.layout.list_custom_item : R.layout.list_regular_item;
		}

		private int viewTypeForFilter(int i) {
			if (cursor == null || cursor.getCount() == 0) {
				return R.layout.list_no_matches;
			}
			cursor.moveToPosition(i);
			final boolean isUser = FormulaDatabase.isUserItem(cursor.getLong(idColumn));
			return isUser ? R.layout.list_custom_item : R.layout.list_regular_item;
		}

		@Override
		public int getItemCount() {
			// Example: with 4 rows the list shows 5 entries unfiltered, 4 when filtering, and 1
			// when filtering matches nothing.
			final int count = cursor != null ? cursor.getCount() : 0;
			if (filtering) {
				return count > 0 ? count : 1; // at least the "no matches" item
			} else {
				return count + 1; // plus the "new" item
			}
		}

		@Override
		public int getItemViewType(int i) {
			return filtering ? viewTypeForFilter(i) : viewTypeForCursor(i);
		}

		@Override
		public void onBindViewHolder(ItemHolder holder, int i) {
			if (filtering) {
				bindFilteredItem(holder, i);
			} else {
				bindCursorItem(holder, i);
			}
		}

		@Override
		public ItemHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
			View v = LayoutInflater.from(viewGroup.getContext()).inflate(i, viewGroup, false);
			return new ItemHolder(v, i);
		}
	}

	private class ItemHolder extends RecyclerView.ViewHolder {
		private final View rootView;
		private final TextView textView;
		private final View editButton;
		private final int viewType;

		ItemHolder(View itemView, int viewType) {
			super(itemView);
			this.viewType = viewType;
			rootView = itemView;

			View edit = null;
			TextView text1 = null;
			// The view type decides which child views exist: textView and editButton stay null for
			// layouts that lack them, and bind relies on the view type to avoid touching them.
			switch (viewType) {
			case R.layout.list_new_item:
				rootView.setOnClickListener(this::onNewItemClick);
				// no break: the "new" item has no text view either

			case R.layout.list_no_matches:
				break;

			case R.layout.list_regular_item:
				text1 = itemView.findViewById(android.R.id.text1);
				text1.setOnClickListener(itemClickListener);
				break;

			case R.layout.list_custom_item:
				text1 = itemView.findViewById(android.R.id.text1);
				text1.setOnClickListener(itemClickListener);
				text1.setOnLongClickListener(this::onTextLongClick);
				edit = itemView.findViewById(R.id.edit);
				edit.setOnClickListener(this::onEditClick);
				break;

			default:
				throw new IllegalArgumentException("Invalid view holder type");
			}

			textView = text1;
			editButton = edit;
		}

		private void onNewItemClick(View view) {
			if (listener != null) {
				listener.onNewItemSelected();
			}
		}

		private boolean onTextLongClick(View view) {
			onItemLongClick(view);
			return true;
		}

		private void onEditClick(View view) {
			onItemLongClick(view);
		}

		/**
		 * Tags every clickable view with the row id so the shared click handlers can recover it.
		 */
		void bind(long id, CharSequence name) {
			if (viewType == R.layout.list_new_item) {
				return; // "new" item can't be bound to anything
			}

			rootView.setTag(id);
			textView.setTag(id);
			textView.setText(name);
			if (editButton != null) {
				editButton.setTag(id);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.selector_pane_fragment, container, false);
		recyclerView = v.findViewById(R.id.list);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		recyclerView.setItemAnimator(new DefaultItemAnimator()); // sane defaults
		recyclerView.swapAdapter(adapter, false);
		recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
		return v;
	}

	public void applyFilter(String filter) {
		if (selectedIndex == -1) {
			return;
		}

		FormulaDatabase db = getDatabase();
		Cursor c = db.search(selectedIndex, filter);
		// Filtering is set before swapCursor because swapCursor calls notifyDataSetChanged, and
		// the adapter must count rows in the new mode.
		adapter.setFiltering(filter != null && filter.length() > 0);
		adapter.swapCursor(c);
		// Before onCreateView the adapter keeps the rows until the list is made.
		if (recyclerView != null) recyclerView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onResume() {
		super.onResume();
		setSelectedIndex(Settings.getMode(getActivity()));
	}

	public void setSelectedIndex(int index) {
		setSelectedIndexAndFilter(index, null);
	}

	public void setSelectedIndexAndFilter(int index, String filter) {
		// The comparison uses the raw argument, so passing -1 while index 0 is selected still
		// scrolls to the top, even though index 0 stays selected.
		if (recyclerView != null && selectedIndex != index) {
			// go back to the top when a different index is selected
			recyclerView.scrollToPosition(0);
		}

		selectedIndex = index != -1 ? index : 0;
		applyFilter(filter);
	}

	public void setListener(SelectionListener l) {
		listener = l;
	}
}
