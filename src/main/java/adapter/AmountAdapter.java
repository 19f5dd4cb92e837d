/*
 * Shows each amount of a fixed array as a padded, centred text tile and keeps at most one chosen
 * index. Tapping a tile stores that tile's position and rebinds every tile, so the chosen tile
 * turns blue with white text and the earlier choice goes back to grey.
 */
package adapter;

import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.DecimalFormat;

/** The recharge amounts as tiles ("10元", ...); one of them can be chosen. */
public class AmountAdapter extends RecyclerView.Adapter<AmountAdapter.Holder> {
	private final double[] amounts;
	private int selectedPosition = -1;

	public AmountAdapter(double[] amounts) {
		this.amounts = amounts;
	}

	/** The index of the chosen amount, -1 while none is chosen. */
	public int getSelectedPosition() {
		return selectedPosition;
	}

	@Override
	public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
		TextView tile = new TextView(parent.getContext());
		// 16 dp converted to pixels, e.g. 32 px at density 2.0; the margins use half of it.
		int pad = (int) (16 * parent.getResources().getDisplayMetrics().density);
		tile.setPadding(pad, pad, pad, pad);
		tile.setGravity(Gravity.CENTER);
		RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.setMargins(pad / 2, pad / 2, pad / 2, pad / 2);
		tile.setLayoutParams(params);
		return new Holder(tile);
	}

	@Override
	public void onBindViewHolder(Holder holder, int position) {
		boolean selected = position == selectedPosition;
		// "0.##" drops trailing zeros: 10.0 shows as "10元", 12.5 as "12.5元".
		holder.tile.setText(new DecimalFormat("0.##").format(amounts[position]) + "元");
		holder.tile.setBackgroundColor(selected ? 0xFF1E88E5 : 0xFFEEEEEE);
		holder.tile.setTextColor(selected ? Color.WHITE : 0xFF333333);
		holder.tile.setOnClickListener(v -> {
			// The holder's position is read at tap time instead of capturing the bound position,
			// which can be stale by then.
			selectedPosition = holder.getAdapterPosition();
			notifyDataSetChanged();
		});
	}

	@Override
	public int getItemCount() {
		return amounts.length;
	}

	static class Holder extends RecyclerView.ViewHolder {
		final TextView tile;

		Holder(TextView tile) {
			super(tile);
			this.tile = tile;
		}
	}
}
