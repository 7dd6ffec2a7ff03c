/*
 * Binds a JSON array of objects to list rows. The caller first sets the array and the key names to
 * read. Each getView call then fills one row's title, an optional description and an optional
 * remote image from one object. The setters only store fields, so they must be called before the
 * list is attached or redrawn. The row layout must contain title, description and image views with
 * those ids. Text color comes from setColor, which uses black when blackFont is set and otherwise
 * looks a color up in the app JSON by the style key.
 */
package com.solrero.education.group;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppsBuilderAdapter extends BaseAdapter {

	private final Activity activity;
	private final int layoutId;
	/**
	 * May be null, in which case getCount reports zero rows and getItem returns null.
	 */
	private JSONArray items;
	private String titleStyleKey, titleKey, descriptionStyleKey, descriptionKey, imageKey;
	private boolean blackFont, showImage, crop;
	/**
	 * Image edge length in density-independent pixels; getView converts it to pixels.
	 */
	private int sizeDp;

	public AppsBuilderAdapter(final Activity activity, final int layoutId, final boolean list) {
		this.activity = activity;
		this.layoutId = layoutId;
	}

	public void setItems(final JSONArray items) {
		this.items = items;
	}

	public void setJSTitleKeys(final String styleKey, final String titleKey) {
		this.titleStyleKey = styleKey;
		this.titleKey = titleKey;
	}

	public void setJSDescriptionKeys(final String styleKey, final String descriptionKey) {
		this.descriptionStyleKey = styleKey;
		this.descriptionKey = descriptionKey;
	}

	public void setBlackFont(final boolean blackFont) {
		this.blackFont = blackFont;
	}

	public void setJSImageKey(final String imageKey, final boolean showImage, final int sizeDp, final boolean crop) {
		this.imageKey = imageKey;
		this.showImage = showImage;
		this.sizeDp = sizeDp;
		this.crop = crop;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.length();
	}

	@Override
	public Object getItem(final int position) {
		// optJSONObject yields null for an index out of range or for an entry that is not an
		// object.
		return items == null ? null : items.optJSONObject(position);
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		// Reuses the recycled row when the list offers one, so every view state set below must be
		// reset each time. That is why visibility is assigned in both directions.
		final View view = convertView != null ? convertView : activity.getLayoutInflater().inflate(layoutId, parent, false);
		final JSONObject item = (JSONObject) getItem(position);

		final TextView title = (TextView) view.findViewById(R.id.title);
		title.setText(item.optString(titleKey));
		setColor(title, titleStyleKey);

		final TextView description = (TextView) view.findViewById(R.id.description);
		description.setVisibility(descriptionKey == null ? View.GONE : View.VISIBLE);
		if(descriptionKey != null) {
			description.setText(item.optString(descriptionKey));
			setColor(description, descriptionStyleKey);
		}

		final NetworkImageView image = (NetworkImageView) view.findViewById(R.id.image);
		// With showImage off the URL is forced empty, which hides the image even if the object has
		// an icon.
		final String url = showImage ? item.optString(imageKey) : "";
		image.setVisibility(TextUtils.isEmpty(url) ? View.GONE : View.VISIBLE);
		if(!TextUtils.isEmpty(url)) {
			// Rounds dp to a square pixel size: 48 dp at density 1.5 gives 48*1.5+0.5 = 72.5, cast
			// to 72 px for both width and height.
			image.getLayoutParams().width = image.getLayoutParams().height =
					(int) (sizeDp * activity.getResources().getDisplayMetrics().density + 0.5f);
			image.setScaleType(crop ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
		}
		// A null URL is passed when there is nothing to show, so a recycled row drops the request
		// it made for an earlier item.
		image.setImageUrl(TextUtils.isEmpty(url) ? null : url, AppsBuilderApplication.getImageLoader(activity));
		return view;
	}

	/**
	 * blackFont wins over any style key; with neither set, the text keeps whatever color the
	 * layout or a recycled row gave it.
	 */
	private void setColor(final TextView text, final String styleKey) {
		if(blackFont) text.setTextColor(Color.BLACK);
		else if(styleKey != null)
			text.setTextColor(Utilities.getGenericColor(activity, AppsBuilderApplication.getJsonApp(activity), styleKey));
	}
}
