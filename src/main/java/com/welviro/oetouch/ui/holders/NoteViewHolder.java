/*
 * Holds a note row's type label, text and note button as public fields that callers fill directly.
 */
package com.welviro.oetouch.ui.holders;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welviro.sdk.util.UIOutlet;
import com.johnstonesupply.oetouch.R;

public class NoteViewHolder extends BaseViewHolder2 {
	@UIOutlet(R.id.cmt_type) public TextView typeView;
	@UIOutlet(android.R.id.text1) public TextView text1View;
	@UIOutlet(R.id.note_button) public ImageButton noteButton;


	public NoteViewHolder(View view) {
		super(view);
	}

	/**
	 * Reuses the holder stored in the view's tag, or creates and stores one on first use. A tag of
	 * any other type makes the cast throw.
	 */
	public static NoteViewHolder fromView(View view)
	{
		NoteViewHolder vh = (NoteViewHolder)view.getTag();
		if (vh == null) {
			vh = new NoteViewHolder(view);
			view.setTag(vh);
		}
		return vh;
	}
}
