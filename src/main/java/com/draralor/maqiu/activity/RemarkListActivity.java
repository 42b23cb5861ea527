/*
 * Lists the remarks for one game, ten per page, fetched through ServiceAsynTask from the remarks
 * URL with the game id taken from the intent. Each resume goes back to page 1 and reloads. The
 * adapter's "more" row calls reviewMoreRank, which raises the page number and loads again.
 * bindData builds a new adapter for page 1 and appends to the current adapter for later pages. The
 * add button opens AddRemarkActivity with the same game id.
 */
package com.draralor.maqiu.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonParseException;
import com.draralor.maqiu.R;
import com.draralor.maqiu.adapter.RemarkListAdapter;
import com.draralor.maqiu.exception.BizException;
import com.draralor.maqiu.model.RemarkInfos;
import com.draralor.maqiu.service.ServiceAsynTask;
import com.draralor.maqiu.service.ServiceHelper;
import com.draralor.maqiu.service.ServiceHost;
import com.draralor.maqiu.util.IntentUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class RemarkListActivity extends BaseActivity implements com.draralor.maqiu.adapter.RemarkListAdapter.Delegate {
	/**
	 * Static, so all instances share it; each onCreate overwrites it with the intent extra.
	 */
	private static String  gameId="";
	private ListView listView;
	private RemarkListAdapter remarkListAdapter;
	private int pageIndex =1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 requestWindowFeature(Window.FEATURE_NO_TITLE);
		 setContentView(R.layout.remark_list);
		 includeTemplet(this);
		 gameId=this.getIntent().getStringExtra("com.draralor.gameid");
		 init();
		 // The loading view shown here is hidden in either branch of runWithResult after the load
		 // started by onResume.
		 showLoading(this);
		
	}
	
	protected void onResume(){
		super.onResume();
		resetRadioButton();
		// Returning from AddRemarkActivity resumes here, so the first page is fetched again and
		// bindData builds a fresh adapter, dropping pages appended before.
		pageIndex = 1;
		loadData();//获取网络请求的数据
	}
	private void init(){
		Button btnAdd=(Button)findViewById(R.id.btn_addremark);
		listView=(ListView)findViewById(R.id.remark_listview);
		listView.setFocusable(false);
		btnAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IntentUtil.redirectToNext(RemarkListActivity.this, AddRemarkActivity.class, "com.draralor.gameid", gameId);
			}
		});
		listView.setClickable(true);
	}
	

	private void loadData(){
		
		new ServiceAsynTask<RemarkInfos>(this) {
			@Override
			protected RemarkInfos callService() throws IOException,
					JsonParseException, BizException {
				Map<String,String> parms=new HashMap<String, String>();
				parms.put("game_id", gameId);
				// Read when callService runs, so reviewMoreRank must raise pageIndex before
				// calling loadData.
				parms.put("page", String.valueOf(pageIndex));
				parms.put("page_size", "10");
				
				return ServiceHelper.getInstance().getData(ServiceHost.getInstance().getRemarksURL(parms), RemarkInfos.class);
				
			}

			@Override
			protected void runWithResult(RemarkInfos result) throws Exception {
				TextView txtNoComment = (TextView) findViewById(R.id.txt_no_comment);
				// A null result, a null list or an empty first page shows the no-comment text and
				// hides the list; an empty later page keeps the rows already shown.
				if( result!=null && result.getRemarkInfos()!=null && (result.getRemarkInfos().size()>0 || pageIndex>1) ){
					txtNoComment.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
					bindData(result);
					hiddenLoadding();
				}else{
					txtNoComment.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
					hiddenLoadding();
				}
			}
			 
		 }.execute();	
	}
	
	private void bindData(RemarkInfos dataSource){
		// A new adapter is built on page 1 or when none exists yet; any later page, e.g. pageIndex
		// 3, is appended to the current one.
		if(remarkListAdapter==null||pageIndex==1){
			remarkListAdapter=new RemarkListAdapter(this, dataSource);
			remarkListAdapter.setDelegate(this);
			listView.setAdapter(remarkListAdapter);
		}
        else if(pageIndex>1){
        	remarkListAdapter.appendDataSource(dataSource);
        	remarkListAdapter.notifyDataSetChanged();
        }
	}

	@Override
	public void reviewMoreRank() {
			// Only reached from the adapter's more row, which is shown only while the last page
			// loaded reported later pages.
			pageIndex++;
			showLoading(this);
			loadData();
	}
}
