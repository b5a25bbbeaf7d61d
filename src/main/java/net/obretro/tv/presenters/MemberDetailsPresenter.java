/*
 * Fills the details description area for a Member: the name as title, the original name as
 * subtitle and the description as body. Items of any other type leave the three views unchanged.
 */
package net.obretro.tv.presenters;

import androidx.leanback.widget.AbstractDetailsDescriptionPresenter;

import net.obretro.model.Member;

public class MemberDetailsPresenter extends AbstractDetailsDescriptionPresenter {

    @Override
    protected void onBindDescription(ViewHolder vh, Object item) {
        if(item instanceof Member) {
            Member member = (Member) item;
            vh.getTitle().setText(member.getName());
            vh.getSubtitle().setText(member.getOriginalName());
            vh.getBody().setText(member.getDescription());
        }
    }
}
