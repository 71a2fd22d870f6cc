/*
 * Builds the dashboard after super.onCreate has set R.layout.dashboard. It shows a two-column grid
 * whose adapter has one row per entry of getActivityClassNames. A tap turns the row's position
 * back into that class name and starts that screen.
 */
package com.mivorio.dev476632.app507918;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The dashboard: a grid of the sections named by getActivityClassNames, each showing its label and
 * opening its screen when tapped.
 */
public abstract class MivorioRecyclerActivity extends MivorioActivity {
	private static final int SPAN_COUNT = 2;

	protected RecyclerView recyclerView;

	class SectionHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		SectionHolder(View itemView) {
			super(itemView);
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			int position = getAdapterPosition();
			// NO_POSITION is returned while the row is being removed or before a pending layout,
			// when no section matches it.
			if (position != RecyclerView.NO_POSITION) {
				openSection(position);
			}
		}
	}

	class SectionAdapter extends RecyclerView.Adapter<SectionHolder> {
		private final String[] classNames;

		SectionAdapter(String[] classNames) {
			this.classNames = classNames;
		}

		@Override
		public SectionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_item, parent, false);
			return new SectionHolder(view);
		}

		/**
		 * The label comes from ActivityLabels by position, so that list must follow the same order
		 * as the class names. The row's root view must be a TextView.
		 */
		@Override
		public void onBindViewHolder(SectionHolder holder, int position) {
			((TextView) holder.itemView).setText(ActivityLabels.getLabel(MivorioRecyclerActivity.this, position));
		}

		@Override
		public int getItemCount() {
			return classNames.length;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, SPAN_COUNT));
		recyclerView.setAdapter(new SectionAdapter(getActivityClassNames()));
	}

	@Override
	protected void setMainLayout() {
		setContentView(R.layout.dashboard);
	}

	protected void openSection(int index) {
		Intent intent = new Intent();
		// The entry is appended to the package name with a dot between them, so an entry "Section"
		// names getPackageName() + ".Section".
		intent.setClassName(this, getPackageName() + "." + getActivityClassNames()[index]);
		startActivity(intent);
	}
}
