/*
 * Shows the "imageList" extra, a list of image strings, in a full-screen gallery through a
 * GalleryAdapter that is also given the caption TextView. Tapping any image closes the screen.
 * Pause and resume mark a StatService page.
 */
package com.belmerex.module.purchase.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.belmerex.common.adapter.GalleryAdapter;
import com.belmerex.common.view.MyGalleryView;
import com.valtarel.belmerex.R;

import java.util.ArrayList;

public class DetailPhotos extends Activity{
	
	private MyGalleryView gallery;
	
	private TextView photoText;
	
	@Override
	public void onResume() {
		super.onResume();
		StatService.onPageStart(this, "图片详情");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		StatService.onPageEnd(this, "图片详情");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail_photos);
		
		gallery=(MyGalleryView) findViewById(R.id.gallery);
		photoText=(TextView) findViewById(R.id.detail_photos_text);
		
		Intent intent=getIntent();
		ArrayList<String> imageList=intent.getStringArrayListExtra("imageList");
		
		gallery.setAdapter(new GalleryAdapter(DetailPhotos.this,imageList,photoText));
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long srcId) {
				// Any tap, whatever its position, just closes the gallery.
				finish();
			}
		});
	}
}
