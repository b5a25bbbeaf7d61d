/*
 * Presents Member items as image cards. Each card shows the member name as its title and, when one
 * can be found, a type label from the app Configuration. The avatar is cropped to fill the card.
 * It uses the big image URL and falls back to the small one when the big URL is null or empty.
 */
package net.obretro.tv.presenters;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import net.obretro.model.Configuration;
import net.obretro.model.Image;
import net.obretro.model.Member;
import net.obretro.tv.AppConfig;
import net.obretro.tv.R;
import net.obretro.tv.views.ImageCardViewEx;

public class MemberCardPresenter extends CardPresenter<Member> {

    public MemberCardPresenter(Context context) {
        super(context, 
                getDimension(context, R.dimen.member_image_width), 
                getDimension(context, R.dimen.member_image_height), 
                R.drawable.ic_no_member);
    }

    @Override
    protected void bind(ImageCardViewEx cardView, Member member) {
        cardView.setTitleText(member.getName());
        String memberType = getMemberTypeTitle(member);
        // When no title is found, setContentText is skipped and the card's content text is left as
        // it was.
        if(memberType != null) {
            cardView.setContentText(memberType);
        }
        loadImage(cardView.getMainImageView(), getAvatarUrl(member.getAvatar()));
    }
    
    private String getAvatarUrl(Image avatar) {
        String url = avatar.getBigImageUrl();
        // TextUtils.isEmpty is true for both null and "", so either case falls back to the small
        // image URL.
        if(TextUtils.isEmpty(url)) {
            url = avatar.getSmallImageUrl();
        }
        return url;
    }
    
    /**
     * Returns null when the member type is null or empty, or when no Configuration has been
     * loaded; otherwise it returns whatever the configuration maps the type to.
     */
    private String getMemberTypeTitle(Member member) {
        String result = null;
        String type = member.getType();
        if(!TextUtils.isEmpty(type)) {
            Configuration cfg = AppConfig.getConfiguration();
            if(cfg != null) {
                result = cfg.getMemberTypeTitle(type);
            }
        }
        return result;
    }

    @Override
    protected ImageView.ScaleType getScaleType() {
        return ImageView.ScaleType.CENTER_CROP;
    }
}
