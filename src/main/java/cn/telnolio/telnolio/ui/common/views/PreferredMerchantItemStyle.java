/*
 * Builds one tile of the preferred merchant list that shows an advert image. Tapping the tile
 * opens MerchantDetailActivity for the merchant behind that advert. The constructor inflates the
 * tile, starts the image load through AQuery, and then attaches the click handler.
 */
package cn.telnolio.telnolio.ui.common.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import cn.telnolio.telnolio.R;
import cn.telnolio.telnolio.model.object.advert.Advert;
import cn.telnolio.telnolio.ui.common.base.BaseActivity;
import cn.telnolio.telnolio.ui.home.MerchantDetailActivity;

import com.androidquery.AQuery;

public class PreferredMerchantItemStyle {

	public String TAB = "";
	public BaseActivity mActivity;
	public View convertView;
	public AQuery aq;
	public Advert data_obj;
	public ImageView iv_photo;
	
	public PreferredMerchantItemStyle(BaseActivity activity, Context context, int dispalywidth, int displayheight,  Advert data_obj)
    {
         convertView = ((Activity)context).getLayoutInflater().inflate(R.layout.home_preferred_merchant_list_item, null);
         mActivity = activity;
         this.data_obj = data_obj;
         // AQuery is bound to this tile's view, so the image lookup and load target only this
         // tile.
         aq=new AQuery(convertView);
         //初始化引用        
         iv_photo =(ImageView)convertView.findViewById(R.id.iv_photo);
         //初始化数据
         aq.id(iv_photo).image(data_obj.ImageUrl,true,true);
         //初始化监听事件
         initListener();
    } 
  
    
   
    /**
     * 初始化监听
     */
    private void initListener()
    {
		// The Advert rides on the image's tag and is read back when the image is clicked.
		iv_photo.setTag(this.data_obj);
		iv_photo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Advert obj = (Advert) v.getTag();
				Intent intent = new Intent(mActivity,MerchantDetailActivity.class);		
				// The advert's Id is sent as MerchantId, along with the flag isPreferedMerchant
				// set to true.
				intent.putExtra("MerchantId", obj.Id);
				intent.putExtra("isPreferedMerchant", true);
				mActivity.startActivity(intent);
				// Called right after startActivity so the slide-in and slide-out animations
				// replace the default transition.
				mActivity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				
			}
		});
   }
     
}
