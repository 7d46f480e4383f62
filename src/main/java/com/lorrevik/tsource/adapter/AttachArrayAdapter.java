/*
 * Feeds Attachment objects to an attachment list. setData replaces the adapter's whole contents,
 * and getView fills one row's name, version, size and description from the attachment at that
 * position, reusing the recycled row when one is passed in.
 */
package com.lorrevik.tsource.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorrevik.tsource.R;
import com.lorrevik.tsource.loader.Attachment;

import java.util.List;

/**
 * Lists the attachments of one RFX: name, version, size and description.
 */
public class AttachArrayAdapter extends ArrayAdapter<Attachment> {

	private LayoutInflater mInflater;

	public AttachArrayAdapter(Context context) {
		super(context, R.layout.rfx_info_attach_list);
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Clearing first makes a reload replace the old rows rather than append to them; a null list
	 * leaves the adapter empty.
	 */
	public void setData(List<Attachment> data) {
		clear();
		if(data != null) {
			for(Attachment attachment : data) {
				add(attachment);
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row keeps its old texts, which is harmless only because all four fields are
		// overwritten below.
		View view = convertView != null ? convertView : mInflater.inflate(R.layout.rfx_info_attach_list, parent, false);
		Attachment item = getItem(position);
		((TextView) view.findViewById(R.id.attachname)).setText(item.getName());
		((TextView) view.findViewById(R.id.attachversion)).setText(item.getVersion());
		((TextView) view.findViewById(R.id.attachsize)).setText(item.getSize());
		((TextView) view.findViewById(R.id.attachdesc)).setText(item.getDesc());
		return view;
	}
}
