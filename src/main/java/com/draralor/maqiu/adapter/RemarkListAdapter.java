/*
 * Shows a RemarkInfos list as rows of rating, content and date. While the page info says later
 * pages exist, a trailing "more" row is added. appendDataSource adds a later page to the same list
 * and recomputes hasNextpage from that page's info. Tapping the more row calls the Delegate's
 * reviewMoreRank, which the owner uses to fetch the next page. Row views are recycled per view
 * type, with remark rows keeping their views in a holder.
 */
package com.draralor.maqiu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.draralor.maqiu.R;
import com.draralor.maqiu.model.RemarkInfo;
import com.draralor.maqiu.model.RemarkInfos;
import com.draralor.maqiu.util.StringUtil;

public class RemarkListAdapter extends BaseAdapter{
	private RemarkInfos dataSource;
	private LayoutInflater inflater;
	public Delegate geDelegate() {
		return delegate;
	}
	public void setDelegate(Delegate delegate) {
		this.delegate = delegate;
	}
	protected Delegate delegate;
	public static final  int  REMARKITEMVIEW=1; 
	public final int MOREVIEW=2;
	private boolean hasNextpage=false;
	public RemarkListAdapter(Context context,RemarkInfos dataSource) {
		super();
		this.dataSource=dataSource;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A next page exists while the page index is below the total, e.g. page 1 of 3 gives true
		// and page 3 of 3 gives false.
		if(dataSource.getPageInfo().getPageIndex()<dataSource.getPageInfo().getTotalPage()){
			hasNextpage=true;
		}else {
			hasNextpage=false;
		}
	}

	/**
	 * Leaves dataSource and inflater null, so getCount returns 0 for an adapter built this way.
	 */
	public RemarkListAdapter(RemarkInfos dataSource) {
		super();
	}
	
	/**
	 * View types 1 and 2 must stay below this count, so 3 is the least value that covers MOREVIEW.
	 */
	@Override
	public int getViewTypeCount(){
		return 3;
	}
	
	public void appendDataSource(RemarkInfos appendData){
		if (appendData.getPageInfo().getPageIndex() < appendData.getPageInfo()
				.getTotalPage()) {
			hasNextpage = true;
		} else {
			hasNextpage = false;
		}

		// Adds into the list object of the first page's dataSource, which must hold a non-null
		// list.
		dataSource.getRemarkInfos().addAll(appendData.getRemarkInfos());	
	}
	
	@Override
	public int getItemViewType(int position){
		if(dataSource==null||dataSource.getRemarkInfos()==null||dataSource.getRemarkInfos().size()<=0)
			return REMARKITEMVIEW;
		 // With a next page the extra last position is the more row, e.g. 10 remarks give a count
		 // of 11 and position 10 is the more row.
		 if (hasNextpage&&position == this.getCount() - 1)
             return MOREVIEW;
		 return  REMARKITEMVIEW;
	}

	@Override
	public int getCount() {
		if( dataSource==null||dataSource.getRemarkInfos()==null||dataSource.getRemarkInfos().size()==0 )
			return 0;
		return hasNextpage?dataSource.getRemarkInfos().size()+1:dataSource.getRemarkInfos().size();
	}

	@Override
	public Object getItem(int position) {
		return dataSource.getRemarkInfos().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {	
     int itemViewype=getItemViewType(position);
     RemarkViewHolder remarkViewHolder;
		switch (itemViewype) {
		case REMARKITEMVIEW:
			// The list recycles a view only into a row of the same type, so a remark row's tag is
			// always a RemarkViewHolder.
			if (convertView == null) {
    			convertView = inflater.inflate(R.layout.remark_detail, null);
    			remarkViewHolder = new RemarkViewHolder();
    			remarkViewHolder.rbMark=(RatingBar)convertView.findViewById(R.id.remark_list_rating);
    			remarkViewHolder.txtContent=(TextView)convertView.findViewById(R.id.remark_list_content);
    			remarkViewHolder.txtRematkDate=(TextView)convertView.findViewById(R.id.remark_list_date);
    			
                convertView.setTag(remarkViewHolder);
            } else {
            	remarkViewHolder = (RemarkViewHolder)convertView.getTag();
            }
			RemarkInfo remarkInfo = dataSource.getRemarkInfos().get(position);
			remarkViewHolder.rbMark.setRating(remarkInfo.getRank());
			// Null or empty content shows "None" in place of a blank line.
			if(StringUtil.isEmptyOrNull(remarkInfo.getContent()))
				remarkViewHolder.txtContent.setText("None");
			else
			    remarkViewHolder.txtContent.setText(remarkInfo.getContent());
			remarkViewHolder.txtRematkDate.setText(remarkInfo.getRemarkDate());
			break;
		case MOREVIEW:
			if (convertView == null) {
    			convertView = inflater.inflate(R.layout.more_button, null);
            } 
			LinearLayout moreLayout=(LinearLayout)convertView.findViewById(R.id.more_layout);
			// A fresh listener is set on each bind, so a recycled more row never keeps an old one.
			moreLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					delegate.reviewMoreRank();
					
				}
			});
			break;
		}
		return convertView;
	}

	public static interface Delegate{
		void reviewMoreRank();
	}

	private static class RemarkViewHolder {
		RatingBar rbMark;
		TextView txtContent;
		TextView txtRematkDate;
	
	}
}
