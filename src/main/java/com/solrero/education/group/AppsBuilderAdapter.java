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
	private final boolean list;
	private JSONArray items;
	private String titleStyleKey, titleKey, descriptionStyleKey, descriptionKey, imageKey;
	private boolean blackFont, showImage, crop;
	private int sizeDp;

	public AppsBuilderAdapter(final Activity activity, final int layoutId, final boolean list) {
		this.activity = activity;
		this.layoutId = layoutId;
		this.list = list;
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
		return items == null ? null : items.optJSONObject(position);
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		final View view = convertView != null ? convertView : activity.getLayoutInflater().inflate(layoutId, parent, false);
		final JSONObject item = (JSONObject) getItem(position);
		if(item == null) return view;

		final TextView title = (TextView) view.findViewById(R.id.title);
		if(title != null) {
			title.setText(titleKey != null ? item.optString(titleKey) : "");
			if(blackFont) title.setTextColor(Color.BLACK);
			else if(titleStyleKey != null)
				title.setTextColor(Utilities.getGenericColor(activity, AppsBuilderApplication.getJsonApp(activity), titleStyleKey));
		}

		final TextView description = (TextView) view.findViewById(R.id.description);
		if(description != null) {
			if(descriptionKey == null) description.setVisibility(View.GONE);
			else {
				description.setText(item.optString(descriptionKey));
				description.setVisibility(View.VISIBLE);
				if(blackFont) description.setTextColor(Color.BLACK);
				else if(descriptionStyleKey != null)
					description.setTextColor(Utilities.getGenericColor(activity, AppsBuilderApplication.getJsonApp(activity), descriptionStyleKey));
			}
		}

		final NetworkImageView image = (NetworkImageView) view.findViewById(R.id.image);
		if(image != null) {
			final String url = imageKey != null ? item.optString(imageKey) : "";
			if(showImage && !TextUtils.isEmpty(url)) {
				final int size = (int) (sizeDp * activity.getResources().getDisplayMetrics().density + 0.5f);
				final ViewGroup.LayoutParams params = image.getLayoutParams();
				params.width = size;
				params.height = size;
				image.setLayoutParams(params);
				image.setScaleType(crop ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
				image.setImageUrl(url, AppsBuilderApplication.getImageLoader(activity));
				image.setVisibility(View.VISIBLE);
			} else {
				image.setImageUrl(null, AppsBuilderApplication.getImageLoader(activity));
				image.setVisibility(View.GONE);
			}
		}
		return view;
	}
}
