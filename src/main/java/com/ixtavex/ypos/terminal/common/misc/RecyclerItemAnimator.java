/*
 * Animates RecyclerView rows being added and removed. Every animation checks the row's view type,
 * and the rows of one kind only change opacity. A preparation step moves each added row to its
 * start state before its animation runs. All timing and listeners come from the base animator.
 */
package com.ixtavex.ypos.terminal.common.misc;

import androidx.recyclerview.widget.RecyclerView;

import com.ixtavex.ypos.terminal.store.adapters.vh.modifier.ItemType;

import jp.wasabeef.recyclerview.animators.BaseItemAnimator;

// Modifier groups fade in and out; all other items slide horizontally.
public class RecyclerItemAnimator extends BaseItemAnimator {
  @Override protected void preAnimateAddImpl(final RecyclerView.ViewHolder holder) {
    if (ItemType.getById(holder.getItemViewType()) == ItemType.ITEM_MODIFIER_GROUP) {
      holder.itemView.setAlpha(0.0F);
    } else {
      // Starts the row one root-view width to the right. With a 1080-pixel-wide root, translationX
      // is 1080 and the row slides in to 0.
      holder.itemView.setTranslationX((float) holder.itemView.getRootView().getWidth());
    }
  }

  @Override protected void animateAddImpl(final RecyclerView.ViewHolder holder) {
    if (ItemType.getById(holder.getItemViewType()) == ItemType.ITEM_MODIFIER_GROUP) {
      // Targets 1.0F from the 0.0F start set in preAnimateAddImpl.
      holder.itemView.animate().alpha(1.0F).setDuration(getAddDuration()).setInterpolator(getInterpolator()).setListener(
          new DefaultAddAnimatorListener(holder)).setStartDelay(getAddDelay(holder)).start();
    } else {
      holder.itemView.animate().translationX(0.0F).setDuration(getAddDuration()).setInterpolator(getInterpolator()).setListener(
          new DefaultAddAnimatorListener(holder)).setStartDelay(getAddDelay(holder)).start();
    }
  }

  @Override protected void animateRemoveImpl(final RecyclerView.ViewHolder holder) {
    if (ItemType.getById(holder.getItemViewType()) == ItemType.ITEM_MODIFIER_GROUP) {
      holder.itemView.animate().alpha(0.0F).setDuration(getRemoveDuration()).setInterpolator(getInterpolator()).setListener(
          new DefaultRemoveAnimatorListener(holder)).setStartDelay(getRemoveDelay(holder)).start();
    } else {
      // Moves the row one root width to the left, for example to -1080, so it leaves at the
      // opposite side from where rows enter.
      holder.itemView.animate().translationX((float) -holder.itemView.getRootView().getWidth()).setDuration(
          getRemoveDuration()).setInterpolator(getInterpolator()).setListener(new DefaultRemoveAnimatorListener(holder)).setStartDelay(
          getRemoveDelay(holder)).start();
    }
  }
}
