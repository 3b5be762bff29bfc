package com.jalvorio.android.DiagramMaker.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalvorio.android.DiagramMaker.core.R;
import com.jalvorio.android.DiagramMaker.dao.DiagramData;

import java.util.Date;

public class MyFileAdapter extends BaseAdapter {
	
	private DiagramData[] dataAry = null;

	/**
	 * The array reference is kept as it is, without notifying the list. Callers refresh the list
	 * themselves.
	 */
	public void setDataAry(DiagramData[] ary){
		dataAry = ary;
	}

	
	private LayoutInflater mInflater;

	public MyFileAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	public int getCount() {
		// A null array shows an empty list, and getItemId then returns -1.
		return dataAry==null?0:dataAry.length;
	}

	public Object getItem(int position) {
		return dataAry==null?null:dataAry[position];
	}

	public long getItemId(int position) {
		return dataAry==null?-1:dataAry[position].getId();
	}

	// The first row is shown in bold without a date; the others show name and update time
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		Typeface tf;

		// When view is not null, we can reuse it directly, there is no need
        // to re-inflate it, We only inflate a new View when the view supplied
        // by ListView is null.
        if (convertView == null) {
        	convertView = mInflater.inflate(R.layout.diagram_list_item, null);
            // Creates a ViewHolder and store references to the child
            // views we want to bind data to.
	        holder = new ViewHolder();
            holder.text = (TextView) convertView.findViewById(R.id.text1);	    
	        holder.text2 = (TextView) convertView.findViewById(R.id.text2);	    
	        holder.itemClickable =  convertView.findViewById(R.id.itemClickable);
            // Bind the data efficiently with the holder.
		    convertView.setTag(holder); 
        } else {
            // Get the ViewHolder back to get fast access to the child views.
		    holder = (ViewHolder) convertView.getTag();            
        }
        
        // Row 0 is a bold title row with no date, and its id is -1. Every other row shows the
        // item's name and its update time.
        if(position != 0){
        	holder.text.setText(dataAry[position].getName());	
        	holder.text.setTypeface(Typeface.create(holder.text.getTypeface(), Typeface.NORMAL));
        	// Date(long) takes milliseconds since the epoch, so getUpdateTime is read as
        	// milliseconds. The text follows the device's default locale.
        	Date updateTime = new Date(dataAry[position].getUpdateTime());
        	String updateTimeStr = updateTime.toLocaleString();
	        holder.text2.setText(updateTimeStr);
	        holder.id = dataAry[position].getId();
        }
        else {
	        // Bold is applied on top of the typeface the view already has; saved rows take it off.
	        tf = holder.text.getTypeface();
        	
        	holder.text.setText(dataAry[position].getName());
	        holder.text.setTypeface(tf, Typeface.BOLD);
	        holder.text2.setText("");	        
	        holder.id = -1;
        }

		return convertView;
	}
	
	class ViewHolder {
	    TextView text;
	    TextView text2;
	    View     itemClickable;
	    int      id;
	}


}
