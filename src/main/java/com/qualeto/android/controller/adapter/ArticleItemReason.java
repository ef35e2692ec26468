/*
 * Shows why an article was recommended, inside a ViewStub that is inflated once when the holder is
 * built. display hides the inflated layout for a null reason. Otherwise it configures the layout
 * for one of two reason kinds: a hot-today label with an icon, or a similar user's round avatar
 * and screen name with a like icon.
 */
package com.qualeto.android.controller.adapter;

import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.model.domain.mobile.MobileHotItemReason;
import com.qualeto.model.domain.mobile.MobileReason;
import com.qualeto.model.domain.mobile.MobileSimilarUserReason;
import com.qualeto.model.domain.mobile.MobileUser;

public class ArticleItemReason {
	
	private LinearLayout articleResonLayout;
	private ImageView reasonDescPic;
	private ImageView reasonAvatar;
	private TextView reasonDesc;
	private ImageView reasonLikePic;

	public ArticleItemReason(View articleItem) {
		ViewStub vs = (ViewStub)articleItem.findViewById(R.id.article_item_reason_view_stub);
		// A stub can be inflated only once, so one instance is created per row view and the child
		// views are looked up after inflation.
		articleResonLayout = (LinearLayout)vs.inflate();
		
		reasonDescPic = (ImageView)articleItem.findViewById(R.id.reason_desc_pic);
		reasonAvatar = (ImageView)articleItem.findViewById(R.id.reason_avatar);
		reasonDesc = (TextView)articleItem.findViewById(R.id.reason_desc);
		reasonLikePic = (ImageView)articleItem.findViewById(R.id.reason_like_pic);
	}

	public void display(ImageLoader imageLoader, MobileReason reason) {
		if (reason == null) {
			articleResonLayout.setVisibility(View.GONE);
			return;
		} else {
			articleResonLayout.setVisibility(View.VISIBLE);
		}
		
		if (reason instanceof MobileHotItemReason) {
			reasonDescPic.setVisibility(View.VISIBLE);
			reasonAvatar.setVisibility(View.GONE);
			
			reasonDesc.setText(R.string.reason_today_hot);
			reasonDesc.setTextColor(reasonDesc.getResources().getColor(R.color.orange));
			reasonLikePic.setVisibility(View.GONE);
		} else if (reason instanceof MobileSimilarUserReason) {
			reasonDescPic.setVisibility(View.GONE);
			reasonAvatar.setVisibility(View.VISIBLE);
			
			MobileUser reasonUser = ((MobileSimilarUserReason)reason).getUser();
			imageLoader.displayRoundAvatarByName(reasonUser.getImageName(), reasonAvatar);
			
			reasonDesc.setText(reasonUser.getScreenName());
			// The text colour follows the image loader's day or night mode, picked at display time
			// rather than through a skin update.
			int textColorId = imageLoader.isDayMode()?R.color.color_8:R.color.color_9;
			reasonDesc.setTextColor(reasonDesc.getResources().getColor(textColorId));
			reasonLikePic.setVisibility(View.VISIBLE);
		} else {
			// Any other reason subtype stops rendering with an exception naming its class.
			throw new RuntimeException("Unsupport to display reason type: " + reason.getClass());
		}
	}
	
}
